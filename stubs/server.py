#!/usr/bin/env python3
"""Waskita stub: a replacement of the school's servers, for development and tests.

One program (Python 3 standard library; keytool and openssl make its certificate) answering, over TLS on
127.0.0.1:443, every https origin the app calls, for both environments (SCHOOL and DEMO). State lives in
memory, loaded at start from stubs/data/*.json; every answer is computed from the request.

  python3 stubs/server.py              serve in the foreground, one log line per request (Ctrl-C stops)
  python3 stubs/server.py -- CMD ARGS  start, run CMD, stop, exit with CMD's status (log to the file only)

The app's JVM: -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/run/truststore.p12
-Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12. stubs/run/ (git-ignored)
holds the key, the certificate (server.pem, for curl --cacert) and server.log, where e-mail and the
supervisor's screen are: "OTP for <identity>: 123456", "transfer code for attempt <id>: ABCD-2345".

Hosts: www.school.example, demo.school.example: /api/mobile-auth/login, /oauth/token, /oauth/revoke,
/api/siswa/v1/..., /aplikasi/tema.json and its /uploads/app-events/<sha>.png. e-learning.school.example,
demo-cbt.school.example: /api/mobile/v1/... and /_stub/... below. rilis.example, www.school-apps.example:
/aplikasi/<app>/riwayat.json; rilis.json offers the installed version (parsable, never newer, no APK).
school-updates.example: /aplikasi/pembaruan-play.json. updates.example: /aplikasi/perangkat.json.

Control (the supervisor's console, test hooks) on an exam host, for its environment:
  GET  /_stub/attempts                      every attempt (id, exam, student, status, epoch, locked, ...)
  POST /_stub/attempts/<id>/transfer-code   a one-time code to move to another device {"code":"ABCD-2345"}
  POST /_stub/attempts/<id>/unlock          supervisor unlock: unlocked, epoch + 1; the app then recovers
  POST /_stub/attempts/<id>/pause|resume    refuse (503) / accept answers, photos and submit again
  POST /_stub/attempts/<id>/resolve?state=completed|closed|deleted   the server ends the attempt
  POST /_stub/tokens/expire                 every access token expires now, so the app must refresh
  POST /_stub/notifications                 {"student","category","title","body","action_path"}
  GET  /_stub/otp?identity=<identity>       the last recovery OTP of that identity
  GET  /_stub/devices                       push registrations (notifications/device)
  POST /_stub/play-policy                   {"app":"cbt","version_code":N} for pembaruan-play.json

Google ID token, as the sign-in stand-in must make it: JWT "h.p.s" (base64url, unpadded), h =
{"alg":"HS256","typ":"JWT"}, s = HMAC-SHA256 of "h.p" keyed with the data file's google_hmac_key, p =
{"iss":"https://accounts.google.com","aud":<client_id>,"sub":..,"email":<a student's identity>,
"email_verified":true,"nonce":<nonce>,"iat":..,"exp":<later, epoch seconds>} (client_id and nonce from
auth/google/options). Passkey assertion (authenticationResponseJson): {"id"/"rawId":<a passkeys[].id of
the data>,"type":"public-key","response":{"clientDataJSON":b64url({"type":"webauthn.get","challenge":<of
auth/passkey/login-options>,"origin":<portal origin or android:apk-key-hash:..>}),"authenticatorData":
b64url(sha256(rpId) + flags with UP 0x01 + 4-byte counter),"signature":<non-empty>,"userHandle":<absent or
the passkey's user_handle>}}. The signature is NOT verified: the data holds no public keys.
"""
import base64, hashlib, hmac, json, os, re, secrets, ssl, subprocess, sys, threading, time, uuid
from datetime import datetime, timedelta, timezone
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA, RUN = os.path.join(HERE, "data"), os.path.join(HERE, "run")
HOSTS = {"www.school.example": ("portal", "school"), "demo.school.example": ("portal", "demo"),
         "e-learning.school.example": ("exam", "school"), "demo-cbt.school.example": ("exam", "demo"),
         "rilis.example": ("feeds", None), "www.school-apps.example": ("feeds", None),
         "school-updates.example": ("feeds", None), "updates.example": ("feeds", None)}
CLIENT_ID, ACCESS_TTL = "YOUR_OAUTH_CLIENT_ID", 300
ID, UUID_RE, SECRET43 = r"[1-9][0-9]{0,19}", r"[a-f0-9-]{36}", r"[A-Za-z0-9_-]{43}"
POLICY = {"contract_version": "1", "deadline_policy": "server_decision_time_strict",
          "max_batch_bytes": 262144, "max_patches": 20, "essay_max_codepoints": 10000}
EVENTS = {"foreground_left", "foreground_returned", "protection_started", "protection_returned"} | {
    "client_" + e for e in ("sync_ok", "network_pending", "photo_pending", "guard_pending", "storage_failed",
                            "writer_conflict", "photo_io_failed", "http_rejected", "state_unavailable", "rate_limited")}
GUARD_REASONS = ("background", "multi_window", "overlay", "interrupted")
STATUS = dict(NOT_FOUND=404, UNAUTHENTICATED=401, RATE_LIMITED=429, PAYLOAD_TOO_LARGE=413, PHOTO_TOO_LARGE=413,
              METHOD_NOT_ALLOWED=405, ATTEMPT_LOCKED=423, INVALID_REQUEST=400, COMMAND_SERVER_UNAVAILABLE=503,
              **dict.fromkeys(("GUARD_UNAVAILABLE", "NOT_ELIGIBLE", "SESSION_NOT_OPEN", "NATIVE_DISABLED"), 403),
              **dict.fromkeys(("EXAM_TOKEN_INVALID", "INVALID_ANSWER_REQUEST", "INVALID_PHOTO", "PHOTO_NOT_ALLOWED",
                               "PHOTO_LIMIT", "PHOTO_REPLACEMENT_LIMIT", "INVALID_TRANSFER"), 422))  # others: 409
LOCK, LOG_LOCK = threading.RLock(), threading.Lock()
LOG, QUIET, ENVS, FEEDS = None, False, {}, {}


def now(): return time.time()
def iso(t, ms=False):
    d = datetime.fromtimestamp(t, timezone.utc)
    return d.strftime("%Y-%m-%dT%H:%M:%S") + (".%03dZ" % (d.microsecond // 1000) if ms else "Z")
def b64d(s): return base64.urlsafe_b64decode(s + "=" * (-len(s) % 4))
def b64e(b): return base64.urlsafe_b64encode(b).decode().rstrip("=")
def sha(b): return hashlib.sha256(b).hexdigest()
def same(a, b): return isinstance(a, str) and isinstance(b, str) and hmac.compare_digest(a.encode(), b.encode())
def rid(): return str(uuid.uuid4())
def is_(pattern, value): return isinstance(value, str) and re.fullmatch(pattern, value) is not None
def log(line):
    line = iso(now(), True) + " " + line
    with LOG_LOCK:
        QUIET or print(line, flush=True)
        LOG.write(line + "\n"); LOG.flush()


class Fail(Exception):
    """An error answer: an exam API code (HTTP status from STATUS), an OAuth error, or a portal message."""
    def __init__(self, code, status=None, message=None, retry=None):
        super().__init__(code)
        self.code, self.status, self.message, self.retry = code, status or STATUS.get(code, 409), message, retry


class Raw:
    def __init__(self, body, ctype="application/json", headers=(), status=200):
        self.body = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.ctype, self.headers, self.status = ctype, list(headers), status


class Env:
    """One environment (SCHOOL or DEMO): its data file, and everything issued since start."""
    def __init__(self, name, portal, start):
        d = self.d = json.load(open(os.path.join(DATA, name + ".json"), encoding="utf-8"))
        self.name, self.portal, self.students = name, portal, {s["id"]: s for s in d["students"]}
        self.notices, self.sets, self.snapshots, self.media = d["notifications"], {}, {}, {}
        for set_name, questions in d["questions"].items():
            for q in questions:
                for m in q["media"]:  # "file" names the image; its size and hash are the media item's
                    blob = open(os.path.join(DATA, m.pop("file")), "rb").read()
                    m.update(byte_size=len(blob), sha256=sha(blob))
                    self.media[q["id"]] = (m["mime_type"], blob)
            self.sets[set_name] = sorted(questions, key=lambda q: q["position"])
            self.snapshots[set_name] = sha(json.dumps(questions, sort_keys=True).encode())
        self.exams = {e["id"]: dict(e, starts=start + 60 * e["opens"], ends=start + 60 * e["closes"])
                      for e in d["exams"]}
        self.access, self.refresh, self.codes, self.sessions, self.failures, self.otp = {}, {}, {}, {}, {}, {}
        self.hits, self.idem, self.requests, self.attempts, self.transfer_codes, self.devices = {}, {}, {}, {}, {}, {}
        self.next_attempt = 7001 if name == "school" else 9901

    def log(self, text, *args): log("[%s] " % self.name + text % args)

    def student_by_identity(self, identity):
        identity = identity.strip().lower()
        return next((s for s in self.students.values() if identity in [s["identity"].lower()] + s["aliases"]), None)

    def issue_pair(self, student, family):
        access, refresh = secrets.token_hex(40), "rt." + secrets.token_urlsafe(48)
        self.access[access] = {"student": student, "expires": now() + ACCESS_TTL, "family": family}
        self.refresh[refresh] = {"student": student, "family": family, "expires": now() + 30 * 86400, "rotated": None}
        return {"token_type": "Bearer", "access_token": access, "refresh_token": refresh, "expires_in": ACCESS_TTL}

    def revoke_family(self, family):
        for table in (self.access, self.refresh):
            for k in [k for k, v in table.items() if v["family"] == family]: del table[k]

    def issue_code(self, student, state, challenge):
        """An authorization code: single use, two minutes, bound to the PKCE challenge (and the state echoed)."""
        code = secrets.token_urlsafe(32)
        self.codes[code] = {"student": student, "state": state, "challenge": challenge, "expires": now() + 120}
        return code

    def bearer(self, headers):
        auth = headers.get("Authorization") or ""
        entry = self.access.get(auth[7:]) if auth.startswith("Bearer ") else None
        if not entry or entry["expires"] <= now(): raise Fail("UNAUTHENTICATED")
        hits = self.hits[auth] = [t for t in self.hits.get(auth, []) if t > now() - 10] + [now()]
        if len(hits) > 200: raise Fail("RATE_LIMITED", retry=10)
        return entry["student"]

    def exam(self, exam_id):
        if exam_id not in self.exams: raise Fail("NOT_FOUND")
        return self.exams[exam_id]

    def exam_view(self, e, student):
        a, t, label = self.attempt_for(student, e["id"]), now(), None
        if e.get("status") == "archived": status = "archived"
        elif a and a["status"] == "in_progress": status = "in_progress"
        elif a: status, label = "closed", "Sudah dikumpulkan" if a["receipt"] else "Ditutup pengawas"
        else: status = "not_open" if t < e["starts"] else "closed" if t >= e["ends"] else "available"
        view = {k: e.get(k) for k in ("id", "title", "subject", "assessment_type", "duration_minutes", "room_name",
                                      "seat_number", "access_notice", "start_notice")}
        view.update(class_name=self.students[student]["profile"]["class_name"], status=status,
                    starts_at=iso(e["starts"]), ends_at=iso(e["ends"]), requires_token=bool(e.get("token")),
                    native_enabled=e.get("native_enabled", True),
                    native_content_supported=e.get("native_content_supported", True),
                    timing_mode=e.get("timing_mode", "duration"), room_mode=e.get("room_mode", "onsite"))
        return dict(view, status_label=label) if label else view

    def attempt_for(self, student, exam_id):
        found = [a for a in self.attempts.values()
                 if (a["student"], a["exam"]) == (student, exam_id) and a["resolution"] != "deleted"]
        return self.settle(found[-1]) if found else None

    def attempt(self, attempt_id, student):
        a = self.attempts.get(attempt_id)
        if not a or a["student"] != student or a["resolution"] == "deleted": raise Fail("NOT_FOUND")
        return self.settle(a)

    def settle(self, a):
        """The server decides the deadline: an attempt past it is submitted automatically."""
        if a["status"] == "in_progress" and now() >= a["deadline"]: self.finish(a, "deadline_reached")
        return a

    def finish(self, a, reason):
        questions = self.sets[a["set"]]
        essay = any(q["type"] == "essay" for q in questions)
        a.update(status="submitted" if reason == "student_submit" else "auto_submitted", resolution="completed",
                 locked=False)
        a["receipt"] = {"attempt_id": a["id"], "exam_id": a["exam"], "receipt_id": rid(), "reason": reason,
                        "question_total": len(questions), "answered_total": self.answered(a),
                        "grading_state": "pending_review" if essay else "processed",
                        "submitted_at": iso(now()), "accepted_revision": a["revision"]}
        self.log("attempt %s finished: %s", a["id"], reason)

    def answered(self, a):
        return sum(1 for v in a["answers"].values() if v["selected_option_ids"] or (v["answer_text"] or "").strip())

    def grant(self, a, **extra):
        return dict(attempt_id=a["id"], exam_id=a["exam"], writer_token=a["writer"], writer_epoch=a["epoch"],
                    snapshot_version=self.snapshots[a["set"]], deadline_at=iso(a["deadline"]),
                    revision=a["revision"], status=a["status"], **extra)

    def status(self, a):
        actions = ["receipt"] if a["receipt"] else [] if a["status"] != "in_progress" else ["resume"] if a["locked"] \
            else ["read_questions", "read_answers", "save", "submit", "resume"]
        return {"id": a["id"], "exam_id": a["exam"], "status": a["status"], "question_total": len(self.sets[a["set"]]),
                "answered_total": self.answered(a), "policy": POLICY, "allowed_actions": actions,
                "revision": a["revision"], "writer_epoch": a["epoch"], "snapshot_version": self.snapshots[a["set"]],
                "deadline_at": iso(a["deadline"]), "expired": now() >= a["deadline"], "security_locked": a["locked"]}

    def writer(self, a, token, epoch, locked_ok=False, open_only=True):
        """The writer grant: token and epoch must be the current ones, else WRITER_CONFLICT."""
        if open_only and a["status"] != "in_progress":
            late = (a["receipt"] or {}).get("reason") == "deadline_reached"
            raise Fail("DEADLINE_EXCEEDED" if late else "ATTEMPT_CLOSED")
        if not a["writer"] or not same(token, a["writer"]) or epoch != str(a["epoch"]): raise Fail("WRITER_CONFLICT")
        if a["locked"] and not locked_ok and open_only: raise Fail("ATTEMPT_LOCKED")


# --- portal -------------------------------------------------------------------------------------
def portal(env, r):
    if r.path == "/api/mobile-auth/login" and r.method == "POST":
        body = r.json()
        identity, password, state, challenge = map(body.get, ("identity", "password", "state", "code_challenge"))
        if r.headers.get("X-Waskita-Native") != "1" or not isinstance(identity, str) or not isinstance(password, str) \
                or not is_(SECRET43, state) or not is_(SECRET43, challenge): raise Fail("invalid_request", 400)
        key = identity.strip().lower()
        recent = [t for t in env.failures.get(key, []) if t > now() - 900]
        if len(recent) >= 5: raise Fail("too_many_attempts", 429, retry=int(recent[0] + 900 - now()) + 1)
        student = env.student_by_identity(identity)
        if not student or not same(password, student["password"]):
            env.failures[key] = recent + [now()]
            env.log("wrong password for %s (%d of 5)", key, len(recent) + 1)
            raise Fail("invalid_credentials", 401)
        env.failures.pop(key, None)
        return 200, {"code": env.issue_code(student["id"], state, challenge), "state": state}
    if r.path == "/oauth/token" and r.method == "POST":
        return token(env, r.form())
    if r.path == "/oauth/revoke" and r.method == "POST":
        entry = env.refresh.get(r.form().get("token", ""))
        if entry: env.revoke_family(entry["family"]); env.log("signed out: student %s", entry["student"])
        return 200, {}
    if r.path.startswith("/api/siswa/v1/"): return siswa(env, r, r.path[14:])
    return feeds(r)


def token(env, form):
    if form.get("client_id") != CLIENT_ID: raise Fail("invalid_client", 401)
    if form.get("grant_type") == "authorization_code":
        code, verifier = env.codes.pop(form.get("code", ""), None), form.get("code_verifier", "")
        if not code or code["expires"] < now() or not is_(r"[A-Za-z0-9._~-]{43,128}", verifier) \
                or form.get("redirect_uri") != env.portal + "/aplikasi/cbt/auth/callback" \
                or not same(b64e(hashlib.sha256(verifier.encode()).digest()), code["challenge"]):
            raise Fail("invalid_grant", 400)
        env.log("signed in: student %s", code["student"])
        return 200, env.issue_pair(code["student"], rid())
    if form.get("grant_type") == "refresh_token":  # rotating; a retry with the same request_id gets the same pair
        entry, request_id = env.refresh.get(form.get("refresh_token", "")), form.get("request_id")
        if not entry or entry["expires"] < now(): raise Fail("invalid_grant", 400)
        if entry["rotated"]:
            if request_id and entry["rotated"][0] == request_id: return 200, entry["rotated"][1]
            env.revoke_family(entry["family"])  # an old refresh token came back: the session is revoked
            env.log("refresh token reused, session revoked: student %s", entry["student"])
            raise Fail("invalid_grant", 400)
        entry["rotated"] = (request_id, env.issue_pair(entry["student"], entry["family"]))
        return 200, entry["rotated"][1]
    raise Fail("unsupported_grant_type", 400)


def siswa(env, r, sub):
    """The portal's web-session API: cookie session, CSRF token in "_token", credential sign-in, recovery."""
    if r.headers.get("X-SISWA-Native") != "1": raise Fail("siswa", 400, "Aplikasi tidak dikenali.")
    cookie = SimpleCookie(r.headers.get("Cookie") or "").get("waskita_siswa")
    s = env.sessions.get(cookie.value) if cookie else None
    s = s if s and s["expires"] > now() else None
    if sub == "session" and r.method == "GET":
        if not s:
            sid = secrets.token_urlsafe(24)
            s = env.sessions[sid] = {"csrf": secrets.token_urlsafe(32), "verified": None, "recovery": None}
            r.out_headers.append(("Set-Cookie", "waskita_siswa=%s; Path=/api/siswa/v1; Max-Age=1800; Secure; "
                                                "HttpOnly; SameSite=Lax" % sid))
        s["expires"] = now() + 1800
        return 200, {"ok": True, "csrf": s["csrf"], "authenticated": bool(s["verified"])}
    if r.method != "POST": raise Fail("siswa", 405, "Metode tidak didukung.")
    body = r.json()
    if not s or not same(body.get("_token"), s["csrf"]): raise Fail("siswa", 419, "Sesi berakhir. Coba kembali.")
    s["expires"] = now() + 1800
    if sub == "auth/google/options":
        s["nonce"] = secrets.token_urlsafe(24)
        return 200, {"ok": True, "client_id": env.d["google_client_id"], "nonce": s["nonce"]}
    if sub == "auth/passkey/login-options":
        s["challenge"] = b64e(secrets.token_bytes(32))
        return 200, {"ok": True, "options": {"challenge": s["challenge"], "rpId": env.d["rp_id"], "timeout": 120000,
                                             "userVerification": "preferred", "allowCredentials": []}}
    if sub in ("auth/google/verify", "auth/passkey/verify"):
        student = google(env, s, body.get("token")) if "google" in sub else passkey(env, s, body.get("credential"))
        if not student: raise Fail("siswa", 401, "Akun tidak dikenali.")
        s["verified"], s["csrf"] = student, secrets.token_urlsafe(32)
        env.log("%s accepted: student %s", sub.split("/")[1], student)
        return 200, {"ok": True, "csrf": s["csrf"]}
    if sub == "cbt/authorize":  # one code per verified credential
        state, challenge = body.get("state"), body.get("code_challenge")
        if not s["verified"]: raise Fail("siswa", 401, "Belum masuk.")
        if not is_(SECRET43, state) or not is_(SECRET43, challenge): raise Fail("siswa", 422, "Permintaan tidak valid.")
        code, s["verified"] = env.issue_code(s["verified"], state, challenge), None
        return 200, {"ok": True, "state": state, "code": code}
    if sub.startswith("recovery/"): return recovery(env, s, sub[9:], body)
    raise Fail("siswa", 404, "Tidak ditemukan.")


def google(env, s, token):
    nonce, s["nonce"] = s.get("nonce"), None
    try:
        head, payload, sig = token.split(".")
        key = env.d["google_hmac_key"].encode()
        claims = json.loads(b64d(payload))
        ok = json.loads(b64d(head)).get("alg") == "HS256" and nonce and same(claims.get("nonce"), nonce) \
            and same(sig, b64e(hmac.new(key, (head + "." + payload).encode(), hashlib.sha256).digest())) \
            and claims.get("iss") in ("https://accounts.google.com", "accounts.google.com") \
            and claims.get("aud") == env.d["google_client_id"] and claims.get("email_verified") is True \
            and isinstance(claims.get("exp"), int) and claims["exp"] > now()
        student = ok and env.student_by_identity(claims["email"])
        return student and student["id"]
    except (ValueError, AttributeError, TypeError, KeyError):
        return None


def passkey(env, s, credential):
    challenge, s["challenge"] = s.get("challenge"), None
    try:
        c = json.loads(credential)
        res = c["response"]
        client, auth = json.loads(b64d(res["clientDataJSON"])), b64d(res["authenticatorData"])
        origin = client.get("origin", "")
        if c["type"] != "public-key" or c.get("rawId", c["id"]) != c["id"] or client.get("type") != "webauthn.get" \
                or not challenge or not same(client.get("challenge"), challenge) or not b64d(res["signature"]) \
                or not (origin == env.portal or origin.startswith("android:apk-key-hash:")) \
                or auth[:32] != hashlib.sha256(env.d["rp_id"].encode()).digest() or not auth[32] & 1:
            return None
        return next((st["id"] for st in env.students.values() for k in st["passkeys"]
                     if k["id"] == c["id"] and res.get("userHandle") in (None, "", k["user_handle"])), None)
    except (ValueError, KeyError, TypeError, IndexError, AttributeError):
        return None


def recovery(env, s, action, body):
    """Password recovery by e-mailed OTP; the "e-mail" is the log. An unknown identity walks the same steps."""
    rec = s["recovery"]
    def send():
        rec.update(code=None, sent=now(), expires=now() + 600, tries=0)
        if rec["student"]:
            rec["code"] = env.otp[rec["identity"]] = "%06d" % secrets.randbelow(10 ** 6)
            env.log("OTP for %s: %s", rec["identity"], rec["code"])
    def answer(step, message): return 200, {"ok": True, "step": step, "target": rec["target"], "message": message}
    if action == "start":
        identity = body.get("identity")
        if not isinstance(identity, str) or not identity.strip() or len(identity.encode()) > 254:
            raise Fail("siswa", 422, "Masukkan email atau NISN yang terdaftar.")
        student = env.student_by_identity(identity)
        shown = student["identity"] if student else identity.strip().lower()
        rec = s["recovery"] = {"identity": identity.strip().lower(), "student": student and student["id"],
                               "verified": False, "resends": 0,
                               "target": re.sub(r"(?<=^.)[^@]*(?=.@)", lambda m: "*" * len(m.group()), shown)}
        send()
        return answer("verify", "Kode OTP sudah dikirim ke email terdaftar. Berlaku 10 menit.")
    if not rec: raise Fail("siswa", 409, "Mulai pemulihan dari awal.")
    if action == "resend":
        wait = int(rec["sent"] + 30 - now())
        if rec["verified"]: raise Fail("siswa", 409, "OTP sudah terverifikasi.")
        if wait > 0: raise Fail("siswa", 429, "Tunggu %d detik sebelum meminta OTP baru." % wait, retry=wait)
        if rec["resends"] >= 5: raise Fail("siswa", 429, "Batas pengiriman OTP tercapai. Coba lagi nanti.")
        rec["resends"] += 1
        send()
        return answer("verify", "Kode OTP baru sudah dikirim.")
    if action == "verify":
        if rec["tries"] >= 5 or rec["expires"] < now():
            s["recovery"] = None
            raise Fail("siswa", 410, "Kode OTP kedaluwarsa. Mulai pemulihan dari awal.")
        if not rec["code"] or not same(body.get("code"), rec["code"]):
            rec["tries"] += 1
            raise Fail("siswa", 422, "Kode OTP tidak sesuai.")
        rec["verified"] = True
        return answer("complete", "OTP benar. Buat kata sandi baru.")
    if action == "complete":
        password = body.get("password")
        if not rec["verified"]: raise Fail("siswa", 403, "Verifikasi OTP terlebih dahulu.")
        if not isinstance(password, str) or password != body.get("confirmation"):
            raise Fail("siswa", 422, "Konfirmasi kata sandi tidak sama.")
        if len(password) < 8 or len(password.encode()) > 1024:
            raise Fail("siswa", 422, "Kata sandi minimal 8 karakter.")
        student = env.students[rec["student"]]
        student["password"], s["recovery"] = password, None
        for family in {v["family"] for v in env.refresh.values() if v["student"] == student["id"]}:
            env.revoke_family(family)  # every session of the account ends
        env.failures.pop(student["identity"].lower(), None)
        env.log("password changed for %s", rec["identity"])
        return answer("done", "Kata sandi berhasil diperbarui. Silakan masuk kembali.")
    raise Fail("siswa", 404, "Tidak ditemukan.")


# --- exam API: /api/mobile/v1/ -----------------------------------------------------------------
def exam_api(env, r):
    if not r.path.startswith("/api/mobile/v1/"): raise Fail("NOT_FOUND")
    if r.headers.get("X-CBT-Guard") != "1": raise Fail("GUARD_UNAVAILABLE")
    student, path, known = env.bearer(r.headers), r.path[15:], False
    for method, pattern, fn in ROUTES:
        match = re.fullmatch(pattern, path)
        if match and method == r.method:
            if fn in COMMANDS: return command(env, r, student, path, fn, *match.groups())
            return fn(env, r, student, *match.groups())
        known = known or bool(match)
    raise Fail("METHOD_NOT_ALLOWED" if known else "NOT_FOUND")


def policy(env, r, student): return {"protocol": 1, "minimum_version_code": 50}
def me(env, r, student): return dict(env.students[student]["profile"], id=student)
def exam_detail(env, r, student, exam_id): return env.exam_view(env.exam(exam_id), student)


def exams(env, r, student):
    after = r.q("cursor")
    if after is not None and not is_(ID, after): raise Fail("INVALID_REQUEST")
    ids = sorted((i for i in env.exams if not after or int(i) > int(after)), key=int)
    page = ids[:limit(r, 50, 20)]
    return {"items": [env.exam_view(env.exams[i], student) for i in page],
            "next_cursor": page[-1] if len(ids) > len(page) else None}


def notifications(env, r, student):
    items = sorted(env.notices.get(student, []), key=lambda n: -int(n["id"]))[:50]
    return {"items": items, "unread": sum(1 for n in items if not n["read"])}


def mark_read(env, r, student):
    """Body {"id": ".."} or {"ids": [".."]}."""
    body, mine = r.json(), env.notices.get(student, [])
    ids = set(map(str, body.get("ids") or [])) | {str(body.get("id"))}
    for n in mine:
        if n["id"] in ids: n["read"] = True
    return {"read": [n["id"] for n in mine if n["id"] in ids], "unread": sum(1 for n in mine if not n["read"])}


def device(env, r, student):
    body = r.json()
    if not is_(UUID_RE, body.get("installation")) or not is_(UUID_RE, body.get("binding")) \
            or not is_(r"\S{1,4096}", body.get("token")): raise Fail("INVALID_REQUEST")
    env.devices[body["installation"]] = dict(body, student=student, registered_at=iso(now()))
    env.log("push token registered: student %s", student)
    return {"registered": True, "installation": body["installation"]}


def command(env, r, student, path, fn, *args):
    """A POST command. Its Idempotency-Key replays the first success; the same key with another body is a
    conflict. Attempt commands are checked against the writer grant (token in the body, epoch header)."""
    key = r.headers.get("Idempotency-Key")
    if not is_(UUID_RE, key): raise Fail("INVALID_REQUEST")
    if len(r.body) > (3145728 if path.endswith("/photos") else 262144): raise Fail("PAYLOAD_TOO_LARGE")
    fingerprint, done = sha(path.encode() + b"\n" + r.body), env.idem.get((student, key))
    if done:
        if done[0] != fingerprint: raise Fail("IDEMPOTENCY_CONFLICT")
        return done[1]
    body = r.json()
    if path.startswith("attempts/"):
        a = env.attempt(args[0], student)
        if fn is not recover: env.writer(a, body.get("writer_token"), r.headers.get("X-CBT-Writer-Epoch"),
                                         locked_ok=fn in (events, guard))
        if a["paused"] and fn in (answers_post, photos_post, submit): raise Fail("COMMAND_SERVER_UNAVAILABLE", retry=5)
        args = (a,)
    data = fn(env, r, student, body, key, *args)
    env.idem[(student, key)] = (fingerprint, data)
    return data


def start(env, r, student, body, key, exam_id):
    e, client = env.exam(exam_id), body.get("client_instance_id")
    if not is_(UUID_RE, client): raise Fail("INVALID_REQUEST")
    if e.get("status") == "archived": raise Fail("NOT_ELIGIBLE")
    if not e.get("native_enabled", True): raise Fail("NATIVE_DISABLED")
    if not e["starts"] <= now() < e["ends"]: raise Fail("SESSION_NOT_OPEN")
    a = env.attempt_for(student, exam_id)
    if a and a["status"] != "in_progress": raise Fail("ATTEMPTS_EXHAUSTED")
    if a and (a["client"] != client or not a["writer"]): raise Fail("START_RECOVERY_REQUIRED")
    if not a:  # only the same client is told an existing grant again; a new attempt needs the exam token
        given, minutes = body.get("exam_token"), e["duration_minutes"]
        if e.get("token") and (not isinstance(given, str) or given.strip().upper() != e["token"]):
            raise Fail("EXAM_TOKEN_INVALID")
        a = {"id": str(env.next_attempt), "exam": exam_id, "student": student, "set": e["questions"], "client": client,
             "status": "in_progress", "resolution": "active", "epoch": 1, "writer": secrets.token_hex(32),
             "prev_writer": None, "revision": 0, "locked": False, "paused": False, "receipt": None,
             "deadline": e["ends"] if e.get("timing_mode") == "fixed" else min(e["ends"], now() + 60 * minutes),
             "answers": {}, "photos": {}, "patches": set(), "events": [], "guards": [], "replacements": 0}
        env.next_attempt += 1
        env.attempts[a["id"]] = a
        env.log("attempt %s started: exam %s, student %s", a["id"], exam_id, student)
    env.requests[key] = ("start", exam_id, a["id"])
    return env.grant(a)


def transfer(env, r, student, body, key, exam_id):
    """Another device takes the attempt over with a supervisor's code: new writer, epoch + 1, revision + 1."""
    env.exam(exam_id)
    code = re.sub(r"[\s-]", "", str(body.get("transfer_code", "")))
    entry = env.transfer_codes.get(code.lower() if is_(r"[a-fA-F0-9]{32}", code) else code.upper())
    if not entry or (entry["student"], entry["exam"]) != (student, exam_id) or entry["expires"] < now() \
            or not is_(UUID_RE, body.get("client_instance_id")): raise Fail("INVALID_TRANSFER")
    if entry["used"]: raise Fail("TRANSFER_ALREADY_USED")
    a = env.attempt(entry["attempt"], student)
    if a["status"] != "in_progress": raise Fail("TRANSFER_NOT_AVAILABLE")
    entry["used"] = True
    a.update(epoch=a["epoch"] + 1, writer=secrets.token_hex(32), prev_writer=None, locked=False,
             client=body["client_instance_id"], revision=a["revision"] + 1)
    env.requests[key] = ("transfer", exam_id, a["id"])
    env.log("attempt %s transferred, epoch %d", a["id"], a["epoch"])
    return env.grant(a, reconciliation_required=True, discard_previous_epoch_outbox=True)


def recover(env, r, student, body, key, a):
    """After a supervisor unlock (epoch + 1, no writer): the previous writer gets a new token."""
    if a["status"] != "in_progress": raise Fail("ATTEMPT_CLOSED")
    if a["locked"]: raise Fail("ATTEMPT_LOCKED")
    if a["writer"] or not same(body.get("writer_token"), a["prev_writer"]) \
            or body.get("client_instance_id") != a["client"] \
            or r.headers.get("X-CBT-Writer-Epoch") != str(a["epoch"] - 1): raise Fail("WRITER_CONFLICT")
    a.update(writer=secrets.token_hex(32), prev_writer=None, revision=a["revision"] + 1)
    env.log("attempt %s recovered, epoch %d", a["id"], a["epoch"])
    return env.grant(a, reconciliation_required=True, discard_previous_epoch_outbox=True)


def answers_post(env, r, student, body, key, a):
    patches, questions = body.get("patches"), {q["id"]: q for q in env.sets[a["set"]]}
    if body.get("base_revision") != a["revision"]: raise Fail("REVISION_CONFLICT")
    if not isinstance(patches, list) or not 1 <= len(patches) <= 20 \
            or not all(valid_patch(questions, p) for p in patches): raise Fail("INVALID_ANSWER_REQUEST")
    if any(p["patch_id"] in a["patches"] for p in patches): raise Fail("PATCH_ALREADY_APPLIED")
    for p in patches:
        a["patches"].add(p["patch_id"])
        a["answers"][p["question_id"]] = {"selected_option_ids": sorted(p["selected_option_ids"]),
                                          "answer_text": p["answer_text"], "is_doubtful": p["is_doubtful"]}
    a["revision"] += 1
    return {"attempt_id": a["id"], "revision": a["revision"], "accepted_patch_ids": [p["patch_id"] for p in patches],
            "answered_total": env.answered(a)}


def valid_patch(questions, p):
    """A known question, its own option ids (one at most unless multiple_select), text only for an essay."""
    try:
        q, chosen, text = questions.get(p["question_id"]), p["selected_option_ids"], p["answer_text"]
        return bool(q) and is_(UUID_RE, p["patch_id"]) and isinstance(p["is_doubtful"], bool) \
            and isinstance(chosen, list) and len(set(chosen)) == len(chosen) \
            and len(chosen) <= (50 if q["type"] == "multiple_select" else 1) \
            and set(chosen) <= {o["id"] for o in q["options"]} \
            and (q["type"] == "essay") == isinstance(text, str) and (text is None or len(text) <= 10000)
    except (TypeError, KeyError):
        return False


def events(env, r, student, body, key, a):
    items = body.get("events")
    if not isinstance(items, list) or not 1 <= len(items) <= 20 or not all(
            isinstance(e, dict) and e.get("type") in EVENTS and is_(UUID_RE, e.get("event_id"))
            and isinstance(e.get("client_elapsed_ms"), int) for e in items): raise Fail("INVALID_REQUEST")
    seen = {e["event_id"] for e in a["events"]}
    a["events"] += [dict(e, epoch=a["epoch"], received_at=iso(now())) for e in items if e["event_id"] not in seen]
    return {"attempt_id": a["id"], "writer_epoch": a["epoch"], "accepted_event_ids": [e["event_id"] for e in items]}


def guard(env, r, student, body, key, a):
    """The app reports a protection breach; the attempt locks until a supervisor unlocks or transfers it."""
    if body.get("event_id") != key or body.get("reason") not in GUARD_REASONS: raise Fail("INVALID_REQUEST")
    a["locked"] = True
    a["guards"].append({"event_id": key, "reason": body["reason"], "epoch": a["epoch"], "at": iso(now())})
    env.log("attempt %s locked by the app's guard report: %s", a["id"], body["reason"])
    return {"attempt_id": a["id"], "writer_epoch": a["epoch"], "event_id": key, "locked": True}


def photos_post(env, r, student, body, key, a):
    """An answer photo put (new id, or replacing one) or delete; like an answer patch it moves the revision."""
    q = next((q for q in env.sets[a["set"]] if q["id"] == body.get("question_id")), None)
    photo_id, op = body.get("photo_id"), body.get("operation")
    if body.get("base_revision") != a["revision"]: raise Fail("REVISION_CONFLICT")
    if not q or not is_(UUID_RE, photo_id) or op not in ("put", "delete"): raise Fail("INVALID_REQUEST")
    if not env.exams[a["exam"]].get("photos") or q["type"] != "essay": raise Fail("PHOTO_NOT_ALLOWED")
    old = a["photos"].get(photo_id)
    if old and old["question"] != q["id"]: raise Fail("INVALID_PHOTO")
    if op == "delete":
        if not old: raise Fail("NOT_FOUND")
        del a["photos"][photo_id]
    else:
        try: jpeg = base64.b64decode(body.get("jpeg") or "", validate=True)
        except ValueError: raise Fail("INVALID_PHOTO")
        if len(jpeg) > 2097152: raise Fail("PHOTO_TOO_LARGE")
        if not all(64 <= v <= 2400 for v in jpeg_size(jpeg)): raise Fail("INVALID_PHOTO")
        if old and a["replacements"] >= 20: raise Fail("PHOTO_REPLACEMENT_LIMIT")
        if not old and sum(p["question"] == q["id"] for p in a["photos"].values()) >= 3: raise Fail("PHOTO_LIMIT")
        a["replacements"] += bool(old)
        a["photos"][photo_id] = {"question": q["id"], "jpeg": jpeg, "sha256": sha(jpeg), "at": now()}
    a["revision"] += 1
    photo = a["photos"].get(photo_id)
    return {"attempt_id": a["id"], "revision": a["revision"], "photo_id": photo_id, "question_id": q["id"],
            "operation": op, "sha256": photo and photo["sha256"], "bytes": photo and len(photo["jpeg"])}


def jpeg_size(b):
    """(width, height) from a JPEG's SOF0-2 segment, or (0, 0)."""
    i = 2 if b[:2] == b"\xff\xd8" else len(b)
    while i + 9 < len(b) and b[i] == 0xFF:
        if b[i + 1] in (0xC0, 0xC1, 0xC2):
            return int.from_bytes(b[i + 7:i + 9], "big"), int.from_bytes(b[i + 5:i + 7], "big")
        i += 2 + int.from_bytes(b[i + 2:i + 4], "big")
    return 0, 0


def submit(env, r, student, body, key, a):
    if body.get("base_revision") != a["revision"]: raise Fail("REVISION_CONFLICT")
    if body.get("confirmed") is not True: raise Fail("INVALID_REQUEST")
    env.finish(a, "student_submit")
    return {"attempt_id": a["id"], "receipt_id": a["receipt"]["receipt_id"], "status": a["status"],
            "submitted_at": a["receipt"]["submitted_at"]}


def status(env, r, student, attempt_id): return env.status(env.attempt(attempt_id, student))


def reading(env, r, student, attempt_id):
    """An attempt for the content reads: open, unlocked, this writer (headers), this snapshot."""
    a = env.attempt(attempt_id, student)
    env.writer(a, r.headers.get("X-CBT-Writer"), r.headers.get("X-CBT-Writer-Epoch"))
    if r.q("snapshot_version") != env.snapshots[a["set"]]: raise Fail("SNAPSHOT_CHANGED")
    return a


def page(env, r, a, most):
    """Questions in position order after ?cursor=<position>; next_cursor is the last position given."""
    after = r.q("cursor") or "0"
    if not is_(r"0|[1-9][0-9]{0,9}", after): raise Fail("INVALID_REQUEST")
    rows = [q for q in env.sets[a["set"]] if q["position"] > int(after)][:limit(r, most, most)]
    more = rows and rows[-1] is not env.sets[a["set"]][-1]
    return rows, str(rows[-1]["position"]) if more else None


def limit(r, most, default):
    n = r.q("limit") or str(default)
    if not n.isdigit() or not 1 <= int(n) <= most: raise Fail("INVALID_REQUEST")
    return int(n)


def answers_get(env, r, student, attempt_id):
    """One row per question, answered or not, at the revision asked for."""
    a = reading(env, r, student, attempt_id)
    if r.q("revision") != str(a["revision"]): raise Fail("REVISION_CONFLICT")
    rows, after = page(env, r, a, 100)
    blank = {"selected_option_ids": [], "answer_text": None, "is_doubtful": False}
    return {"attempt_id": a["id"], "snapshot_version": env.snapshots[a["set"]], "revision": a["revision"],
            "items": [dict(blank, **a["answers"].get(q["id"], {}), question_id=q["id"]) for q in rows],
            "next_cursor": after}


def questions(env, r, student, attempt_id):
    a = reading(env, r, student, attempt_id)
    rows, after = page(env, r, a, 20)
    return {"snapshot_version": env.snapshots[a["set"]], "items": rows, "next_cursor": after}


def media(env, r, student, attempt_id, question_id):
    a = reading(env, r, student, attempt_id)
    if question_id not in env.media or all(q["id"] != question_id for q in env.sets[a["set"]]): raise Fail("NOT_FOUND")
    mime, blob = env.media[question_id]
    return Raw(blob, mime, [("X-Content-SHA256", sha(blob))])


def photos_get(env, r, student, attempt_id, photo_id=None):
    a = env.attempt(attempt_id, student)
    env.writer(a, r.headers.get("X-CBT-Writer"), r.headers.get("X-CBT-Writer-Epoch"), open_only=False)
    if photo_id:
        if photo_id not in a["photos"]: raise Fail("NOT_FOUND")
        return Raw(a["photos"][photo_id]["jpeg"], "image/jpeg")
    return {"attempt_id": a["id"], "items": [{"id": k, "question_id": p["question"], "sha256": p["sha256"],
            "bytes": len(p["jpeg"])} for k, p in sorted(a["photos"].items(), key=lambda kv: kv[1]["at"])]}


def receipt(env, r, student, attempt_id):
    a = env.attempt(attempt_id, student)
    if not a["receipt"]: raise Fail("RECEIPT_NOT_READY")
    return a["receipt"]


def resolution(env, r, student, attempt_id):
    """active, completed (with a receipt), closed, deleted, or missing (unknown here)."""
    a = env.attempts.get(attempt_id)
    a = env.settle(a) if a and a["student"] == student else None
    return {"attempt_id": attempt_id, "state": a["resolution"] if a else "missing", "exam_id": a and a["exam"]}


def request_resolution(env, r, student, exam_id, kind, key):
    """What became of a start or transfer request, by its Idempotency-Key."""
    env.exam(exam_id)
    found = env.requests.get(key)
    a = env.attempts.get(found[2]) if found and found[:2] == (kind, exam_id) else None
    a = env.settle(a) if a and a["student"] == student else None
    return {"exam_id": exam_id, "request_key": key, "state": a["resolution"] if a else "missing"}


A = "attempts/(%s)" % ID
ROUTES = [
    ("GET", "security-policy", policy), ("GET", "me", me), ("GET", "exams", exams),
    ("GET", "exams/(%s)" % ID, exam_detail), ("GET", "notifications", notifications),
    ("POST", "notifications/read", mark_read),
    ("POST", "notifications/device", device),
    ("POST", "exams/(%s)/attempts" % ID, start), ("POST", "exams/(%s)/transfer" % ID, transfer),
    ("GET", "exams/(%s)/(start|transfer)-resolution/(%s)" % (ID, UUID_RE), request_resolution),
    ("GET", A, status), ("GET", A + "/answers", answers_get), ("GET", A + "/questions", questions),
    ("GET", A + "/media/(%s)" % ID, media), ("GET", A + "/photos", photos_get),
    ("GET", A + "/photos/(%s)" % UUID_RE, photos_get), ("GET", A + "/receipt", receipt),
    ("GET", A + "/resolution", resolution), ("POST", A + "/answers", answers_post), ("POST", A + "/events", events),
    ("POST", A + "/guard", guard), ("POST", A + "/photos", photos_post), ("POST", A + "/submit", submit),
    ("POST", A + "/recover-unlock", recover)]
COMMANDS = {start, transfer, answers_post, events, guard, photos_post, submit, recover}


# --- supervisor and test control: /_stub/ ------------------------------------------------------
def control(env, r):
    p, body = r.path[7:], r.json() if r.method == "POST" else {}
    match = re.fullmatch(r"attempts/(%s)/([a-z-]+)" % ID, p)
    if match and r.method == "POST" and match.group(1) in env.attempts:
        action, a = match.group(2), env.settle(env.attempts[match.group(1)])
        if action in ("transfer-code", "unlock") and a["status"] != "in_progress": raise Fail("ATTEMPT_CLOSED")
        if action == "transfer-code":
            code = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(8))
            env.transfer_codes[code] = {"attempt": a["id"], "exam": a["exam"], "student": a["student"],
                                        "expires": now() + 900, "used": False}
            env.log("transfer code for attempt %s: %s-%s", a["id"], code[:4], code[4:])
            return {"code": code[:4] + "-" + code[4:], "attempt_id": a["id"], "expires_at": iso(now() + 900)}
        if action == "unlock":
            if a["writer"] or a["locked"]:  # a second unlock before the app recovers changes nothing
                a.update(epoch=a["epoch"] + 1, locked=False, prev_writer=a["writer"] or a["prev_writer"], writer=None)
            env.log("attempt %s unlocked by the supervisor, epoch %d", a["id"], a["epoch"])
            return env.status(a)
        if action in ("pause", "resume"):
            a["paused"] = action == "pause"
            env.log("attempt %s %s answers", a["id"], "refuses" if a["paused"] else "accepts")
            return env.status(a)
        if action == "resolve" and r.q("state") in ("completed", "closed", "deleted"):
            if r.q("state") == "completed":
                if a["status"] == "in_progress": env.finish(a, "session_closed")
                elif not a["receipt"]: raise Fail("INVALID_REQUEST")
            else:
                if a["status"] == "in_progress": a.update(status="invalidated", locked=False)
                a["resolution"] = r.q("state")
            env.log("attempt %s resolved: %s", a["id"], a["resolution"])
            return {"attempt_id": a["id"], "state": a["resolution"], "status": a["status"]}
    if (r.method, p) == ("GET", "attempts"):
        return {"attempts": [{k: a[k] for k in ("id", "exam", "student", "status", "resolution", "epoch", "revision",
                                                "locked", "paused")} for a in map(env.settle, env.attempts.values())]}
    if (r.method, p) == ("POST", "tokens/expire"):
        for entry in env.access.values(): entry["expires"] = 0
        env.log("every access token expired")
        return {"expired": len(env.access)}
    if (r.method, p) == ("POST", "notifications") and body.get("student") in env.students:
        mine = env.notices.setdefault(body["student"], [])
        notice = {"id": str(max([int(n["id"]) for ns in env.notices.values() for n in ns] + [800]) + 1),
                  "category": body.get("category", "school"), "title": body.get("title", "Informasi sekolah"),
                  "body": body.get("body", ""), "action_path": body.get("action_path", "notifications"), "read": False}
        mine.append(notice)
        env.log("notification %s added for student %s", notice["id"], body["student"])
        return notice
    if (r.method, p) == ("GET", "otp") and (r.q("identity") or "").strip().lower() in env.otp:
        return {"identity": r.q("identity").strip().lower(), "code": env.otp[r.q("identity").strip().lower()]}
    if (r.method, p) == ("GET", "devices"): return {"devices": list(env.devices.values())}
    if (r.method, p) == ("POST", "play-policy") and isinstance(body.get("version_code"), int) \
            and body.get("app", "cbt") in FEEDS["apps"]:
        FEEDS["apps"][body.get("app", "cbt")]["play_version_code"] = body["version_code"]
        return {"app": body.get("app", "cbt"), "version_code": body["version_code"]}
    raise Fail("NOT_FOUND")


# --- feeds: theme, event image, release histories, update manifests, device/IP ----------------
def feeds(r):
    apps, theme, host, app = FEEDS["apps"], FEEDS["theme"], r.host, r.q("app")
    if host in ("www.school.example", "demo.school.example"):
        if r.path == "/aplikasi/tema.json" and app in ("cbt", "siswa", "guru"):
            wib = lambda t: datetime.fromtimestamp(t, timezone(timedelta(hours=7))).isoformat(timespec="seconds")
            event = {k: theme[k] for k in ("id", "kind", "palette", "icon", "title", "tagline", "message", "footer")}
            event.update(starts_at=wib(theme["starts"]), ends_at=wib(theme["ends"]),
                         image={"sha256": theme["sha"], "path": "/uploads/app-events/%s.png" % theme["sha"]})
            live = theme["starts"] <= now() < theme["ends"]
            return Raw({"schema_version": 1, "app": app, "server_time": int(now()), "event": event if live else None})
        if r.path == "/uploads/app-events/%s.png" % theme["sha"]: return Raw(theme["png"], "image/png")
    match = re.fullmatch(r"/aplikasi/([a-z]+)/(riwayat|rilis)\.json", r.path)
    if match and match.group(1) in apps and host in ("rilis.example", "www.school-apps.example"):
        slug, a = match.group(1), apps[match.group(1)]
        if match.group(2) == "riwayat": return Raw({"schema_version": 1, "app": slug, "releases": a["history"]})
        if host == "www.school-apps.example":  # the installed version again: parsable, never newer, no APK
            rel = a["release"]
            digest = sha(("waskita-%s-%d" % (a["prefix"], rel["version_code"])).encode())
            apk = "/aplikasi/%s/unduh/waskita-%s-%d-%s.apk" % (slug, a["prefix"], rel["version_code"], digest[:12])
            return Raw({"schema_version": 1, "status": "available", "package_name": a["package"], "release": dict(
                rel, size_bytes=1, sha256=digest, download_path=apk,
                signer_sha256="fefb05a1ae5086628f235b4e6a7c043aee4ea4a20f15f35adca1291fbaacb67e")})
    if host == "school-updates.example" and r.path == "/aplikasi/pembaruan-play.json" and app in apps:
        a = apps[app]
        return Raw({"schema_version": 1, "package_name": a["package"], "version_code": a["play_version_code"],
                    "production_available": a["production_available"]})
    if host == "updates.example" and r.path == "/aplikasi/perangkat.json":
        return Raw({"schema_version": 1, "ip": r.client, "observed_at": iso(now())})
    return Raw(b"Not found\n", "text/plain", status=404)


# --- HTTP and TLS --------------------------------------------------------------------------------
class Request:
    def __init__(self, handler):
        url = urlsplit(handler.path)
        self.method, self.path, self.headers = handler.command, url.path, handler.headers
        self.query = parse_qs(url.query)
        self.host, self.client = (handler.headers.get("Host") or "").split(":")[0].lower(), handler.client_address[0]
        self.body, self.out_headers = b"", []

    def q(self, name): return self.query.get(name, [None])[0]
    def form(self): return {k: v[0] for k, v in parse_qs(self.body.decode("utf-8", "replace")).items()}

    def json(self):
        try: value = json.loads(self.body or b"{}")
        except ValueError: value = None
        if not isinstance(value, dict): raise Fail("INVALID_REQUEST")
        return value


class Handler(BaseHTTPRequestHandler):
    # An idle keep-alive connection stays open longer than the app's client pools it (OkHttp: 5 min),
    # so a pooled connection is never one the server has already closed.
    protocol_version, server_version, timeout = "HTTP/1.1", "WaskitaStub/1", 330

    def log_message(self, *args): pass
    def do_GET(self): self.serve()
    do_POST = do_GET

    def serve(self):
        r, length = Request(self), int(self.headers.get("Content-Length") or 0)
        if length > 4 << 20:
            self.close_connection = True
            return self.reply(r, 413, b'{"error":{"code":"PAYLOAD_TOO_LARGE"}}', "application/json", "too large", [])
        r.body = self.rfile.read(length)
        with LOCK: answer = self.route(r)
        self.reply(r, *answer)

    def route(self, r):
        """(status, body, content type, log note, headers), computed under the state lock."""
        role, env = HOSTS.get(r.host, (None, None))
        env = ENVS.get(env)
        kind = "siswa" if r.path.startswith("/api/siswa/") else role
        try:
            if role is None: raise Fail("unknown host", 421)
            result = (control if r.path.startswith("/_stub/") else exam_api)(env, r) if role == "exam" \
                else portal(env, r) if role == "portal" else feeds(r)
        except Fail as f:
            body = {"error": {"code": f.code}, "meta": {"request_id": rid()}} if kind == "exam" else \
                {"ok": False, "message": f.message or f.code} if kind == "siswa" else {"error": f.code}
            return f.status, json.dumps(body).encode(), "application/json", f.code, \
                [("Retry-After", str(max(1, f.retry)))] if f.retry else []
        except Exception as e:  # a bug of the stub: logged, answered 500, the server goes on
            log("ERROR %s %s: %r" % (r.method, r.path, e))
            return 500, b'{"error":{"code":"INTERNAL"}}', "application/json", "INTERNAL", []
        if isinstance(result, Raw): return result.status, result.body, result.ctype, "", result.headers
        if role == "portal": return result[0], json.dumps(result[1]).encode(), "application/json", "", []
        if r.path.startswith("/_stub/"): return 200, json.dumps(result).encode(), "application/json", "", []
        envelope = {"meta": {"server_time": iso(now(), True), "request_id": rid()}, "data": result}
        return 200, json.dumps(envelope).encode(), "application/json; charset=utf-8", "", []

    def reply(self, r, status, body, ctype, note, headers):
        self.send_response(status)
        for k, v in [("Content-Type", ctype), ("Content-Length", len(body)), ("Cache-Control", "no-store")] \
                + headers + r.out_headers: self.send_header(k, str(v))
        self.end_headers()
        self.wfile.write(body)
        log("%s %s %s -> %d %s" % (r.host, r.method, r.path, status, note))


class Server(ThreadingHTTPServer):
    daemon_threads, request_queue_size = True, 64

    def finish_request(self, request, address):
        """The TLS handshake runs in the connection's own thread, so a slow client blocks nobody."""
        try:
            request.settimeout(30)
            tls = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try: super().finish_request(tls, address)
        finally: tls.close()


def certificate():
    """A self-signed certificate for every host (keytool), as PEM for Python and curl, and a truststore."""
    names = ",".join(sorted(HOSTS))
    p12, key, cert, trust, mark = (os.path.join(RUN, f) for f in
                                   ("server.p12", "server-key.pem", "server.pem", "truststore.p12", "names.txt"))
    if os.path.exists(mark) and open(mark).read() == names and all(map(os.path.exists, (key, cert, trust))):
        return cert, key
    for f in (p12, key, cert, trust):
        if os.path.exists(f): os.remove(f)
    store = ["-storetype", "PKCS12", "-storepass", "changeit"]
    def run(*cmd): subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)
    run("keytool", "-genkeypair", "-alias", "waskita-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=Waskita stub server", "-ext", "SAN=" + ",".join("dns:" + h for h in sorted(HOSTS)),
        "-ext", "EKU=serverAuth", "-keystore", p12, "-keypass", "changeit", *store)
    run("openssl", "pkcs12", "-in", p12, "-nodes", "-nocerts", "-passin", "pass:changeit", "-out", key)
    run("keytool", "-exportcert", "-rfc", "-alias", "waskita-stub", "-keystore", p12, "-file", cert, *store)
    run("keytool", "-importcert", "-noprompt", "-alias", "waskita-stub", "-file", cert, "-keystore", trust, *store)
    open(mark, "w").write(names)
    log("certificate made for " + names)
    return cert, key


def main():
    global LOG, QUIET
    cmd = sys.argv[sys.argv.index("--") + 1:] if "--" in sys.argv else None
    QUIET = cmd is not None  # around a command the log goes to stubs/run/server.log only
    os.makedirs(RUN, exist_ok=True)
    LOG = open(os.path.join(RUN, "server.log"), "a", encoding="utf-8")
    start = now()
    ENVS.update(school=Env("school", "https://www.school.example", start),
                demo=Env("demo", "https://demo.school.example", start))
    FEEDS.update(json.load(open(os.path.join(DATA, "feeds.json"), encoding="utf-8")))
    theme = FEEDS["theme"]
    theme.update(png=open(os.path.join(DATA, theme["image"]), "rb").read(),
                 starts=start + 86400 * theme["starts_days"], ends=start + 86400 * theme["ends_days"])
    theme["sha"] = sha(theme["png"])
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(*certificate())
    context.set_alpn_protocols(["http/1.1"])
    try: server = Server(("127.0.0.1", 443), Handler)
    except OSError as e: log("cannot listen on 127.0.0.1:443: %s" % e); return 1
    server.context = context
    log("listening on https://127.0.0.1:443")
    if cmd is None:
        try: server.serve_forever()
        except KeyboardInterrupt: pass
        return 0
    threading.Thread(target=server.serve_forever, daemon=True).start()
    try: code = subprocess.call(cmd)
    except OSError as e: log("cannot run %s: %s" % (cmd, e)); code = 127
    except KeyboardInterrupt: code = 130
    server.shutdown()
    log("stopped; %s exited with %d" % (" ".join(cmd), code))
    return code


if __name__ == "__main__":
    sys.exit(main())
