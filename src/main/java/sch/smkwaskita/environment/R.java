package sch.smkwaskita.environment;

public final class R {
    private R() {}
}
