package sch.smkwaskita.cbt

// Two seats share one table: seats 1-2 are table 1, seats 3-4 table 2, and so on.
fun examSeatLabel(seat: Int): String =
    if (seat > 0) "Meja ${seat / 2 + seat % 2} · Kursi $seat" else "Belum ditempatkan"
