#!/usr/bin/env python3
"""Waskita stub: a replacement of the school's servers for development and tests.

It answers every https origin the app calls (both environments, SCHOOL and DEMO) on 127.0.0.1:443,
keeps its state in memory, loaded from stubs/data/*.json, and computes each answer from the request.
Python 3 standard library only; keytool and openssl make the certificate.

  python3 stubs/server.py              run in the foreground (Ctrl-C stops it)
  python3 stubs/server.py -- CMD ARGS  start, run CMD, stop, exit with CMD's status

The app's JVM reaches it with -Djdk.net.hosts.file=stubs/hosts and
-Djavax.net.ssl.trustStore=stubs/run/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
-Djavax.net.ssl.trustStoreType=PKCS12. stubs/run/ (git-ignored) holds the key, the certificate
(server.pem for curl --cacert) and server.log: one line per request plus events such as
"OTP for <identity>: 123456" and issued transfer codes.

Hosts: www.school.example / demo.school.example (portal: mobile-auth login, /oauth/token, /oauth/revoke,
/api/siswa/v1/*, theme feed tema.json and /uploads/app-events/<sha>.png), e-learning.school.example /
demo-cbt.school.example (exam API /api/mobile/v1/* and the /_stub control endpoints), rilis.example and
www.school-apps.example (/aplikasi/<app>/riwayat.json; rilis.json offers the installed version, so no
update), school-updates.example (/aplikasi/pembaruan-play.json?app=), updates.example
(/aplikasi/perangkat.json, answers the caller's address).

Control endpoints (a supervisor's console and test hooks), on either exam host, for its environment:
  GET  /_stub/attempts                      all attempts (id, exam, student, status, epoch, locked)
  POST /_stub/attempts/<id>/transfer-code   issue a one-time transfer code -> {"code": "ABCD-2345"}
  POST /_stub/attempts/<id>/unlock          supervisor unlock: locked=false, epoch+1 (then recover-unlock)
  POST /_stub/attempts/<id>/pause|resume    stop/resume accepting answers and photos (503 meanwhile)
  POST /_stub/attempts/<id>/resolve?state=completed|closed|deleted   end the attempt on the server side
  POST /_stub/tokens/expire                 every access token expires now (the app must refresh)
  POST /_stub/notifications                 {"student","category","title","body","action_path"} -> new notice
  GET  /_stub/otp?identity=<identity>       last recovery OTP sent to that identity
  GET  /_stub/devices                       push registrations (notifications/device)
  POST /_stub/play-policy                   {"app": "cbt", "version_code": N} for pembaruan-play.json

Google ID token (what the Credential Manager stand-in must return): a JWT "h.p.s" (base64url, no
padding), header {"alg":"HS256","typ":"JWT"}, signature HMAC-SHA256 over "h.p" with the data file's
google_hmac_key, payload {"iss":"https://accounts.google.com","aud":<client_id from
auth/google/options>,"sub":...,"email":<a student's identity>,"email_verified":true,"nonce":<nonce from
auth/google/options>,"iat":...,"exp":<future epoch seconds>}.
Passkey assertion (authenticationResponseJson): {"id": <credential id from data passkeys>, "rawId": same,
"type":"public-key","response":{"clientDataJSON": b64url(JSON {"type":"webauthn.get","challenge":<options
challenge>,"origin":<portal origin or "android:apk-key-hash:...">}), "authenticatorData": b64url(sha256(rpId)
+ flags byte with UP (0x01) + 4-byte counter), "signature": non-empty b64url, "userHandle": optional,
must equal the passkey's user_handle}}. The signature itself is NOT verified (no public keys in data).
"""
import base64, hashlib, hmac, json, os, re, secrets, ssl, subprocess, sys, threading, time, uuid
from datetime import datetime, timedelta, timezone
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA, RUN = os.path.join(HERE, "data"), os.path.join(HERE, "run")
HOSTS = {
    "www.school.example": ("portal", "school"), "demo.school.example": ("portal", "demo"),
    "e-learning.school.example": ("exam", "school"), "demo-cbt.school.example": ("exam", "demo"),
    "rilis.example": ("feeds", None), "www.school-apps.example": ("feeds", None),
    "school-updates.example": ("feeds", None), "updates.example": ("feeds", None),
}
CLIENT_ID, ACCESS_TTL, CODE_TTL = "YOUR_OAUTH_CLIENT_ID", 300, 120
ID, UUID_RE, B64URL43 = r"[1-9][0-9]{0,19}", r"[a-f0-9-]{36}", r"[A-Za-z0-9_-]{43}"
POLICY = {"contract_version": "1", "deadline_policy": "server_decision_time_strict",
          "max_batch_bytes": 262144, "max_patches": 20, "essay_max_codepoints": 10000}
EVENTS = {"foreground_left", "foreground_returned", "protection_started", "protection_returned", "client_sync_ok",
          "client_network_pending", "client_photo_pending", "client_guard_pending", "client_storage_failed",
          "client_writer_conflict", "client_photo_io_failed", "client_http_rejected", "client_state_unavailable",
          "client_rate_limited"}
STATUS = {"NOT_FOUND": 404, "UNAUTHENTICATED": 401, "RATE_LIMITED": 429, "PAYLOAD_TOO_LARGE": 413,
          "METHOD_NOT_ALLOWED": 405, "ATTEMPT_LOCKED": 423, "GUARD_UNAVAILABLE": 403, "NOT_ELIGIBLE": 403,
          "SESSION_NOT_OPEN": 403, "NATIVE_DISABLED": 403, "FORBIDDEN": 403, "INVALID_REQUEST": 400,
          "COMMAND_SERVER_UNAVAILABLE": 503, "EXAM_TOKEN_INVALID": 422, "INVALID_ANSWER_REQUEST": 422,
          "INVALID_PHOTO": 422, "PHOTO_NOT_ALLOWED": 422, "PHOTO_TOO_LARGE": 413, "PHOTO_LIMIT": 422,
          "PHOTO_REPLACEMENT_LIMIT": 422, "INVALID_TRANSFER": 422}  # anything else: 409
LOCK, LOG_LOCK = threading.RLock(), threading.Lock()
LOG, QUIET = None, False


def now(): return time.time()
def iso(t, ms=False):
    d = datetime.fromtimestamp(t, timezone.utc)
    return d.strftime("%Y-%m-%dT%H:%M:%S") + (".%03dZ" % (d.microsecond // 1000) if ms else "Z")
def b64d(s): return base64.urlsafe_b64decode(s + "=" * (-len(s) % 4))
def b64e(b): return base64.urlsafe_b64encode(b).decode().rstrip("=")
def sha(b): return hashlib.sha256(b).hexdigest()
def same(a, b): return isinstance(a, str) and isinstance(b, str) and hmac.compare_digest(a.encode(), b.encode())
def rid(): return str(uuid.uuid4())
def log(line):
    line = "%s %s" % (iso(now(), True), line)
    with LOG_LOCK:
        QUIET or print(line, flush=True)
        if LOG: LOG.write(line + "\n"); LOG.flush()


class Fail(Exception):
    """An error answer. kind: exam (error envelope), oauth, siswa ({ok:false,message}) or plain."""
    def __init__(self, code, status=None, message=None, retry=None):
        super().__init__(code)
        self.code, self.status, self.message, self.retry = code, status or STATUS.get(code, 409), message, retry


class Env:
    """One environment (SCHOOL or DEMO): accounts, exams and everything issued since start."""
    def __init__(self, name, portal, start):
        d = json.load(open(os.path.join(DATA, name + ".json"), encoding="utf-8"))
        self.name, self.portal, self.d = name, portal, d
        self.students = {s["id"]: s for s in d["students"]}
        self.notices = {k: [dict(n) for n in v] for k, v in d["notifications"].items()}
        self.sets, self.snapshots, self.media = {}, {}, {}
        for set_name, questions in d["questions"].items():
            for q in questions:
                for m in q["media"]:
                    blob = open(os.path.join(DATA, m.pop("file")), "rb").read()
                    m.update(byte_size=len(blob), sha256=sha(blob))
                    self.media[q["id"]] = (m["mime_type"], blob)
            self.sets[set_name] = sorted(questions, key=lambda q: q["position"])
            self.snapshots[set_name] = sha(json.dumps(questions, sort_keys=True).encode())
        self.exams = {}
        for e in d["exams"]:
            e = dict(e, starts=start + 60 * e["opens"], ends=start + 60 * e["closes"])
            self.exams[e["id"]] = e
        self.access, self.refresh, self.codes, self.sessions = {}, {}, {}, {}
        self.failures, self.otp, self.hits, self.idem, self.requests = {}, {}, {}, {}, {}
        self.attempts, self.transfer_codes, self.devices = {}, {}, {}
        self.next_attempt = 7001 if name == "school" else 9901

    def student_by_identity(self, identity):
        identity = identity.strip().lower()
        return next((s for s in self.students.values()
                     if identity == s["identity"].lower() or identity in s.get("aliases", [])), None)

    # --- tokens -------------------------------------------------------------------------------
    def issue_pair(self, student, family):
        access, refresh = secrets.token_hex(40), "rt." + secrets.token_urlsafe(48)
        self.access[access] = {"student": student, "expires": now() + ACCESS_TTL, "family": family}
        self.refresh[refresh] = {"student": student, "family": family, "expires": now() + 30 * 86400,
                                 "rotated": None}
        return {"token_type": "Bearer", "access_token": access, "refresh_token": refresh, "expires_in": ACCESS_TTL}

    def revoke_family(self, family):
        for table in (self.access, self.refresh):
            for k in [k for k, v in table.items() if v["family"] == family]: del table[k]

    def issue_code(self, student, state, challenge):
        code = secrets.token_urlsafe(32)
        self.codes[code] = {"student": student, "state": state, "challenge": challenge,
                            "expires": now() + CODE_TTL, "family": None}
        return code

    def bearer(self, headers):
        token = (headers.get("Authorization") or "")[7:]
        entry = self.access.get(token) if (headers.get("Authorization") or "").startswith("Bearer ") else None
        if not entry or entry["expires"] <= now(): raise Fail("UNAUTHENTICATED")
        hits = [t for t in self.hits.get(token, []) if t > now() - 10] + [now()]
        self.hits[token] = hits
        if len(hits) > 200: raise Fail("RATE_LIMITED", retry=10)
        return entry["student"]

    # --- exams --------------------------------------------------------------------------------
    def exam_view(self, e, student):
        att = self.attempt_for(student, e["id"])
        t, label = now(), None
        if e.get("status") == "archived": status = "archived"
        elif att and att["status"] == "in_progress": status = "in_progress"
        elif att: status, label = "closed", "Sudah dikumpulkan" if att.get("receipt") else "Ditutup pengawas"
        elif t < e["starts"]: status = "not_open"
        elif t >= e["ends"]: status = "closed"
        else: status = "available"
        view = {k: e.get(k) for k in ("id", "title", "subject", "assessment_type", "duration_minutes", "room_name",
                                      "seat_number", "access_notice", "start_notice")}
        view.update(class_name=e.get("class_name") or self.students[student]["profile"]["class_name"], status=status,
                    starts_at=iso(e["starts"]), ends_at=iso(e["ends"]), requires_token=bool(e.get("token")),
                    native_enabled=e.get("native_enabled", True),
                    native_content_supported=e.get("native_content_supported", True),
                    timing_mode=e.get("timing_mode", "duration"), room_mode=e.get("room_mode", "onsite"))
        if label: view["status_label"] = label
        return view

    def exam(self, exam_id):
        if exam_id not in self.exams: raise Fail("NOT_FOUND")
        return self.exams[exam_id]

    # --- attempts -----------------------------------------------------------------------------
    def attempt_for(self, student, exam_id):
        found = [a for a in self.attempts.values() if a["student"] == student and a["exam"] == exam_id
                 and a["resolution"] != "deleted"]
        return self.settle(found[-1]) if found else None

    def attempt(self, attempt_id, student, deleted_ok=False):
        a = self.attempts.get(attempt_id)
        if not a or a["student"] != student or (a["resolution"] == "deleted" and not deleted_ok):
            raise Fail("NOT_FOUND")
        return self.settle(a)

    def settle(self, a):
        """The server decides the deadline: an attempt past it is submitted automatically."""
        if a["status"] == "in_progress" and now() >= a["deadline"]: self.finish(a, "deadline_reached")
        return a

    def finish(self, a, reason):
        a["status"] = "submitted" if reason == "student_submit" else "auto_submitted"
        a["resolution"], a["locked"] = "completed", False
        essay = any(q["type"] == "essay" for q in self.sets[a["set"]])
        a["receipt"] = {"attempt_id": a["id"], "exam_id": a["exam"], "receipt_id": rid(), "reason": reason,
                        "question_total": len(self.sets[a["set"]]), "answered_total": self.answered(a),
                        "grading_state": "pending_review" if essay else "processed",
                        "submitted_at": iso(now()), "accepted_revision": a["revision"]}
        log("[%s] attempt %s finished: %s" % (self.name, a["id"], reason))

    def answered(self, a):
        return sum(1 for v in a["answers"].values() if v["selected_option_ids"] or (v["answer_text"] or "").strip())

    def grant(self, a, **extra):
        return dict(attempt_id=a["id"], exam_id=a["exam"], writer_token=a["writer"], writer_epoch=a["epoch"],
                    snapshot_version=self.snapshots[a["set"]], deadline_at=iso(a["deadline"]),
                    revision=a["revision"], status=a["status"], **extra)

    def status(self, a):
        done = a["status"] != "in_progress"
        actions = ["receipt"] if a.get("receipt") else [] if done else \
            ["resume"] if a["locked"] else ["read_questions", "read_answers", "save", "submit", "resume"]
        return {"id": a["id"], "exam_id": a["exam"], "status": a["status"],
                "question_total": len(self.sets[a["set"]]), "answered_total": self.answered(a), "policy": POLICY,
                "allowed_actions": actions, "revision": a["revision"], "writer_epoch": a["epoch"],
                "snapshot_version": self.snapshots[a["set"]], "deadline_at": iso(a["deadline"]),
                "expired": now() >= a["deadline"], "security_locked": a["locked"]}

    def writable(self, a, writer, epoch, allow_locked=False, paused_blocks=False):
        if a["status"] != "in_progress":
            raise Fail("DEADLINE_EXCEEDED" if (a.get("receipt") or {}).get("reason") == "deadline_reached"
                       else "ATTEMPT_CLOSED")
        if not a["writer"] or not same(writer, a["writer"]) or epoch != str(a["epoch"]): raise Fail("WRITER_CONFLICT")
        if a["locked"] and not allow_locked: raise Fail("ATTEMPT_LOCKED")
        if paused_blocks and a["paused"]: raise Fail("COMMAND_SERVER_UNAVAILABLE", retry=5)

    def reader(self, a, headers, snapshot=None):
        if a["status"] != "in_progress": raise Fail("ATTEMPT_CLOSED")
        if not a["writer"] or not same(headers.get("X-CBT-Writer"), a["writer"]) \
                or headers.get("X-CBT-Writer-Epoch") != str(a["epoch"]): raise Fail("WRITER_CONFLICT")
        if a["locked"]: raise Fail("ATTEMPT_LOCKED")
        if snapshot is not None and snapshot != self.snapshots[a["set"]]: raise Fail("SNAPSHOT_CHANGED")

    def resolution(self, a): return "missing" if a is None else a["resolution"]


ENVS, FEEDS = {}, {}


# ------------------------------------------------------------------------------------------------
# Portal: /api/mobile-auth/login, /oauth/token, /oauth/revoke, /api/siswa/v1/*
# ------------------------------------------------------------------------------------------------
def portal(env, r):
    if r.path == "/api/mobile-auth/login" and r.method == "POST":
        if r.headers.get("X-Waskita-Native") != "1": raise Fail("invalid_request", 400)
        body = r.json()
        identity, password = body.get("identity"), body.get("password")
        state, challenge = body.get("state"), body.get("code_challenge")
        if not all(isinstance(v, str) for v in (identity, password, state, challenge)) \
                or not re.fullmatch(B64URL43, state) or not re.fullmatch(B64URL43, challenge):
            raise Fail("invalid_request", 400)
        key = identity.strip().lower()
        recent = [t for t in env.failures.get(key, []) if t > now() - 900]
        if len(recent) >= 5: raise Fail("too_many_attempts", 429, retry=int(recent[0] + 900 - now()) + 1)
        student = env.student_by_identity(identity)
        if not student or not same(password, student["password"]):
            env.failures[key] = recent + [now()]
            log("[%s] wrong password for %s (%d of 5)" % (env.name, key, len(recent) + 1))
            raise Fail("invalid_credentials", 401)
        env.failures.pop(key, None)
        return 200, {"code": env.issue_code(student["id"], state, challenge), "state": state}
    if r.path == "/oauth/token" and r.method == "POST":
        return token(env, r.form())
    if r.path == "/oauth/revoke" and r.method == "POST":
        entry = env.refresh.get(r.form().get("token", ""))
        if entry: env.revoke_family(entry["family"]); log("[%s] session revoked for %s" % (env.name, entry["student"]))
        return 200, {}
    if r.path.startswith("/api/siswa/v1/"):
        return siswa(env, r, r.path[len("/api/siswa/v1/"):])
    return feeds(r)


def token(env, form):
    if form.get("client_id") != CLIENT_ID: raise Fail("invalid_client", 401)
    grant = form.get("grant_type")
    if grant == "authorization_code":
        code = env.codes.pop(form.get("code", ""), None)
        verifier = form.get("code_verifier", "")
        if not code or code["expires"] < now() or form.get("redirect_uri") != env.portal + "/aplikasi/cbt/auth/callback" \
                or not re.fullmatch(r"[A-Za-z0-9._~-]{43,128}", verifier) \
                or not same(b64e(hashlib.sha256(verifier.encode()).digest()), code["challenge"]):
            raise Fail("invalid_grant", 400)
        log("[%s] signed in: student %s" % (env.name, code["student"]))
        return 200, env.issue_pair(code["student"], rid())
    if grant == "refresh_token":
        entry, request_id = env.refresh.get(form.get("refresh_token", "")), form.get("request_id")
        if not entry or entry["expires"] < now(): raise Fail("invalid_grant", 400)
        if entry["rotated"]:
            if request_id and entry["rotated"][0] == request_id: return 200, entry["rotated"][1]
            env.revoke_family(entry["family"])  # a rotated refresh token came back: treat as stolen
            log("[%s] refresh token reuse, session revoked for %s" % (env.name, entry["student"]))
            raise Fail("invalid_grant", 400)
        pair = env.issue_pair(entry["student"], entry["family"])
        entry["rotated"] = (request_id, pair)
        return 200, pair
    raise Fail("unsupported_grant_type", 400)


def siswa(env, r, sub):
    if r.headers.get("X-SISWA-Native") != "1": raise Fail("siswa", 400, "Aplikasi tidak dikenali.")
    cookie = SimpleCookie(r.headers.get("Cookie") or "").get("waskita_siswa")
    s = env.sessions.get(cookie.value) if cookie else None
    if s and s["expires"] < now(): s = None
    if sub == "session" and r.method == "GET":
        if not s:
            sid = secrets.token_urlsafe(24)
            s = env.sessions[sid] = {"csrf": secrets.token_urlsafe(32), "verified": None, "recovery": None}
            r.out_headers.append(("Set-Cookie", "waskita_siswa=%s; Path=/api/siswa/v1; Max-Age=1800; Secure; HttpOnly;"
                                  " SameSite=Lax" % sid))
        s["expires"] = now() + 1800
        return 200, {"ok": True, "csrf": s["csrf"], "authenticated": bool(s["verified"])}
    if r.method != "POST": raise Fail("siswa", 405, "Metode tidak didukung.")
    body = r.json()
    if not s or not same(body.get("_token"), s["csrf"]):
        raise Fail("siswa", 419, "Sesi berakhir. Muat ulang lalu coba kembali.")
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
        log("[%s] %s verified for student %s" % (env.name, sub.split("/")[1], student))
        return 200, {"ok": True, "csrf": s["csrf"]}
    if sub == "cbt/authorize":
        state, challenge = body.get("state"), body.get("code_challenge")
        if not s["verified"]: raise Fail("siswa", 401, "Belum masuk.")
        if not (isinstance(state, str) and re.fullmatch(B64URL43, state) and isinstance(challenge, str)
                and re.fullmatch(B64URL43, challenge)): raise Fail("siswa", 422, "Permintaan tidak valid.")
        code, s["verified"] = env.issue_code(s["verified"], state, challenge), None
        return 200, {"ok": True, "state": state, "code": code}
    if sub.startswith("recovery/"):
        return recovery(env, s, sub[9:], body)
    raise Fail("siswa", 404, "Tidak ditemukan.")


def jwt_claims(token, key):
    try:
        head, payload, sig = token.split(".")
        if json.loads(b64d(head)).get("alg") != "HS256": return None
        expected = b64e(hmac.new(key.encode(), (head + "." + payload).encode(), hashlib.sha256).digest())
        return json.loads(b64d(payload)) if same(sig, expected) else None
    except (ValueError, AttributeError):
        return None


def google(env, s, token):
    claims = jwt_claims(token, env.d["google_hmac_key"]) if isinstance(token, str) else None
    nonce, s["nonce"] = s.get("nonce"), None
    if not claims or claims.get("iss") not in ("https://accounts.google.com", "accounts.google.com") \
            or claims.get("aud") != env.d["google_client_id"] or not nonce or not same(claims.get("nonce"), nonce) \
            or not isinstance(claims.get("exp"), int) or claims["exp"] < now() or claims.get("email_verified") is not True:
        return None
    student = env.student_by_identity(str(claims.get("email", "")))
    return student and student["id"]


def passkey(env, s, credential):
    challenge, s["challenge"] = s.get("challenge"), None
    try:
        c = json.loads(credential)
        response = c["response"]
        client = json.loads(b64d(response["clientDataJSON"]))
        auth = b64d(response["authenticatorData"])
        origin = client.get("origin", "")
        if c.get("type") != "public-key" or c.get("rawId", c["id"]) != c["id"] or client.get("type") != "webauthn.get" \
                or not challenge or not same(client.get("challenge"), challenge) \
                or not (origin == env.portal or origin.startswith("android:apk-key-hash:")) \
                or len(auth) < 37 or auth[:32] != hashlib.sha256(env.d["rp_id"].encode()).digest() \
                or not auth[32] & 1 or not b64d(response["signature"]):
            return None
        for student in env.students.values():
            for key in student.get("passkeys", []):
                if key["id"] == c["id"] and response.get("userHandle") in (None, "", key["user_handle"]):
                    return student["id"]
    except (ValueError, KeyError, TypeError, IndexError, AttributeError):
        pass
    return None


def recovery(env, s, action, body):
    rec, masked = s.get("recovery"), lambda e: re.sub(r"(?<=^.)[^@]*(?=.@)", lambda m: "*" * len(m.group()), e)
    def send(rec):  # an unknown identity goes through the same steps, but no code exists or is sent
        rec.update(code=None, sent=now(), expires=now() + 600, tries=0)
        if rec["student"]:
            rec["code"] = env.otp[rec["identity"]] = "%06d" % secrets.randbelow(10 ** 6)
            log("[%s] OTP for %s: %s" % (env.name, rec["identity"], rec["code"]))
    if action == "start":
        identity = body.get("identity")
        if not isinstance(identity, str) or not identity.strip() or len(identity.encode()) > 254:
            raise Fail("siswa", 422, "Masukkan email atau NISN yang terdaftar.")
        student = env.student_by_identity(identity)
        rec = s["recovery"] = {"identity": identity.strip().lower(), "student": student and student["id"],
                               "verified": False, "resends": 0}
        send(rec)
        target = masked(student["identity"] if student else rec["identity"])
        rec["target"] = target
        return 200, {"ok": True, "step": "verify", "target": target, "csrf": s["csrf"],
                     "message": "Kode OTP sudah dikirim ke email terdaftar. Berlaku 10 menit."}
    if not rec: raise Fail("siswa", 409, "Mulai pemulihan dari awal.")
    if action == "resend":
        if rec["verified"]: raise Fail("siswa", 409, "OTP sudah terverifikasi.")
        wait = int(rec.get("sent", 0) + 30 - now())
        if wait > 0: raise Fail("siswa", 429, "Tunggu %d detik sebelum meminta OTP baru." % wait, retry=wait)
        if rec["resends"] >= 5: raise Fail("siswa", 429, "Batas pengiriman OTP tercapai. Coba lagi nanti.")
        rec["resends"] += 1
        send(rec)
        return 200, {"ok": True, "step": "verify", "target": rec["target"], "message": "Kode OTP baru sudah dikirim."}
    if action == "verify":
        code = body.get("code")
        if rec["tries"] >= 5 or rec["expires"] < now():
            s["recovery"] = None
            raise Fail("siswa", 410, "Kode OTP kedaluwarsa. Mulai pemulihan dari awal.")
        if not rec["student"] or not same(code, rec.get("code")):
            rec["tries"] += 1
            raise Fail("siswa", 422, "Kode OTP tidak sesuai.")
        rec["verified"] = True
        return 200, {"ok": True, "step": "complete", "target": rec["target"],
                     "message": "OTP benar. Buat kata sandi baru."}
    if action == "complete":
        password, confirmation = body.get("password"), body.get("confirmation")
        if not rec["verified"]: raise Fail("siswa", 403, "Verifikasi OTP terlebih dahulu.")
        if not isinstance(password, str) or password != confirmation:
            raise Fail("siswa", 422, "Konfirmasi kata sandi tidak sama.")
        if len(password) < 8 or len(password.encode()) > 1024:
            raise Fail("siswa", 422, "Kata sandi minimal 8 karakter.")
        env.students[rec["student"]]["password"] = password
        for family in {v["family"] for v in env.refresh.values() if v["student"] == rec["student"]}:
            env.revoke_family(family)
        env.failures.pop(env.students[rec["student"]]["identity"].lower(), None)
        s["recovery"] = None
        log("[%s] password changed for %s" % (env.name, rec["identity"]))
        return 200, {"ok": True, "step": "done", "target": rec["target"],
                     "message": "Kata sandi berhasil diperbarui. Silakan masuk kembali."}
    raise Fail("siswa", 404, "Tidak ditemukan.")


# ------------------------------------------------------------------------------------------------
# Exam API: /api/mobile/v1/*
# ------------------------------------------------------------------------------------------------
def exam_api(env, r):
    if not r.path.startswith("/api/mobile/v1/"): raise Fail("NOT_FOUND")
    if r.headers.get("X-CBT-Guard") != "1": raise Fail("GUARD_UNAVAILABLE")
    student, p, m = env.bearer(r.headers), r.path[len("/api/mobile/v1/"):], r.method
    known = False
    for method, pattern, fn in ROUTES:
        match = re.fullmatch(pattern, p)
        if match and method == m:
            if fn in COMMANDS: return command(env, r, student, p, fn, *match.groups())
            return fn(env, r, student, *match.groups())
        known = known or bool(match)
    raise Fail("METHOD_NOT_ALLOWED" if known else "NOT_FOUND")


def policy(env, r, student): return {"protocol": 1, "minimum_version_code": 50}
def me(env, r, student): return dict(env.students[student]["profile"], id=student)


def exams(env, r, student):
    cursor, limit = r.q("cursor"), r.q("limit") or "20"
    if cursor and not re.fullmatch(ID, cursor) or not limit.isdigit() or not 1 <= int(limit) <= 50:
        raise Fail("INVALID_REQUEST")
    ids = sorted((e for e in env.exams if not cursor or int(e) > int(cursor)), key=int)
    page = ids[:int(limit)]
    return {"items": [env.exam_view(env.exams[i], student) for i in page],
            "next_cursor": page[-1] if len(ids) > len(page) else None}


def exam_detail(env, r, student, exam_id): return env.exam_view(env.exam(exam_id), student)


def notifications(env, r, student):
    items = sorted(env.notices.get(student, []), key=lambda n: -int(n["id"]))[:50]
    return {"items": items, "unread": sum(1 for n in items if not n["read"])}


def mark_read(env, r, student, notice_id=None):
    body = r.json()
    ids = {notice_id} if notice_id else set(body.get("ids") or []) | ({body["id"]} if body.get("id") else set())
    mine = env.notices.get(student, [])
    for n in mine:
        if n["id"] in ids or body.get("all") is True: n["read"] = True
    return {"read": sorted(ids), "unread": sum(1 for n in mine if not n["read"])}


def device(env, r, student):
    body = r.json()
    if not all(isinstance(body.get(k), str) for k in ("installation", "binding", "token")) \
            or not re.fullmatch(UUID_RE, body["installation"]) or not re.fullmatch(UUID_RE, body["binding"]) \
            or not 1 <= len(body["token"]) <= 4096: raise Fail("INVALID_REQUEST")
    env.devices[body["installation"]] = dict(body, student=student, registered_at=iso(now()))
    log("[%s] push token registered for student %s" % (env.name, student))
    return {"registered": True, "installation": body["installation"]}


def device_remove(env, r, student):
    gone = env.devices.get(r.json().get("installation"))
    if gone and gone["student"] == student: del env.devices[gone["installation"]]
    return {"removed": bool(gone)}


def command(env, r, student, path, fn, *args):
    """Every POST command: Idempotency-Key replays the first success; a changed body is a conflict."""
    key = r.headers.get("Idempotency-Key") or ""
    if not re.fullmatch(UUID_RE, key): raise Fail("INVALID_REQUEST")
    if len(r.body) > (3145728 if path.endswith("/photos") else 262144): raise Fail("PAYLOAD_TOO_LARGE")
    fingerprint = sha(path.encode() + b"\n" + r.body)
    done = env.idem.get((student, key))
    if done:
        if done[0] != fingerprint: raise Fail("IDEMPOTENCY_CONFLICT")
        return done[1]
    data = fn(env, r, student, r.json(), key, *args)
    env.idem[(student, key)] = (fingerprint, data)
    return data


def start(env, r, student, body, key, exam_id):
    e = env.exam(exam_id)
    client = body.get("client_instance_id")
    if not isinstance(client, str) or not re.fullmatch(UUID_RE, client): raise Fail("INVALID_REQUEST")
    if e.get("status") == "archived": raise Fail("NOT_ELIGIBLE")
    if not e.get("native_enabled", True): raise Fail("NATIVE_DISABLED")
    if not e["starts"] <= now() < e["ends"]: raise Fail("SESSION_NOT_OPEN")
    a = env.attempt_for(student, exam_id)
    if a and a["status"] != "in_progress": raise Fail("ATTEMPTS_EXHAUSTED")
    if a:  # the attempt already has a writer: only that same client may be told its grant again
        if a["client"] != client or not a["writer"]: raise Fail("START_RECOVERY_REQUIRED")
    else:
        given = body.get("exam_token")
        if e.get("token") and (not isinstance(given, str) or given.strip().upper() != e["token"]):
            raise Fail("EXAM_TOKEN_INVALID")
        deadline = e["ends"] if e.get("timing_mode") == "fixed" else min(e["ends"], now() + 60 * e["duration_minutes"])
        a = {"id": str(env.next_attempt), "exam": exam_id, "student": student, "set": e["questions"],
             "status": "in_progress", "resolution": "active", "epoch": 1, "writer": secrets.token_hex(32),
             "prev_writer": None, "client": client, "revision": 0, "deadline": deadline, "locked": False,
             "paused": False, "answers": {}, "photos": {}, "patches": set(), "events": [], "guards": [],
             "replacements": 0, "receipt": None}
        env.next_attempt += 1
        env.attempts[a["id"]] = a
        log("[%s] attempt %s started: exam %s, student %s" % (env.name, a["id"], exam_id, student))
    env.requests[key] = ("start", exam_id, a["id"])
    return env.grant(a)


def transfer(env, r, student, body, key, exam_id):
    env.exam(exam_id)
    code = re.sub(r"[\s-]", "", str(body.get("transfer_code", "")))
    code = code.lower() if re.fullmatch(r"[a-fA-F0-9]{32}", code) else code.upper()
    entry = env.transfer_codes.get(code)
    if not entry or entry["student"] != student or entry["exam"] != exam_id or entry["expires"] < now():
        raise Fail("INVALID_TRANSFER")
    if entry["used"]: raise Fail("TRANSFER_ALREADY_USED")
    a = env.attempt(entry["attempt"], student)
    if a["status"] != "in_progress": raise Fail("TRANSFER_NOT_AVAILABLE")
    entry["used"] = True
    a.update(epoch=a["epoch"] + 1, writer=secrets.token_hex(32), prev_writer=None, locked=False,
             client=body.get("client_instance_id"), revision=a["revision"] + 1)
    env.requests[key] = ("transfer", exam_id, a["id"])
    log("[%s] attempt %s transferred, epoch %d" % (env.name, a["id"], a["epoch"]))
    return env.grant(a, reconciliation_required=True, discard_previous_epoch_outbox=True)


def request_resolution(env, r, student, exam_id, kind, key):
    env.exam(exam_id)
    found = env.requests.get(key)
    a = env.attempts.get(found[2]) if found and found[:2] == (kind, exam_id) else None
    a = env.settle(a) if a and a["student"] == student else None
    return {"exam_id": exam_id, "request_key": key, "state": env.resolution(a)}


def answers_post(env, r, student, body, key, attempt_id):
    a = env.attempt(attempt_id, student)
    env.writable(a, body.get("writer_token"), r.headers.get("X-CBT-Writer-Epoch"), paused_blocks=True)
    if body.get("base_revision") != a["revision"]: raise Fail("REVISION_CONFLICT")
    patches, questions = body.get("patches"), {q["id"]: q for q in env.sets[a["set"]]}
    if not isinstance(patches, list) or not 1 <= len(patches) <= 20: raise Fail("INVALID_ANSWER_REQUEST")
    for p in patches:
        if not valid_patch(questions, p): raise Fail("INVALID_ANSWER_REQUEST")
        if p["patch_id"] in a["patches"]: raise Fail("PATCH_ALREADY_APPLIED")
    for p in patches:
        a["patches"].add(p["patch_id"])
        a["answers"][p["question_id"]] = {"selected_option_ids": sorted(p["selected_option_ids"]),
                                          "answer_text": p["answer_text"], "is_doubtful": p["is_doubtful"]}
    a["revision"] += 1
    return {"attempt_id": a["id"], "revision": a["revision"], "accepted_patch_ids": [p["patch_id"] for p in patches],
            "answered_total": env.answered(a)}


def valid_patch(questions, p):
    """One answer patch: known question, its own option ids (one at most unless multiple_select),
    text only for an essay (at most 10,000 code points)."""
    try:
        q, chosen, text = questions.get(p["question_id"]), p["selected_option_ids"], p["answer_text"]
        return bool(q) and re.fullmatch(UUID_RE, p["patch_id"]) is not None and isinstance(p["is_doubtful"], bool) \
            and isinstance(chosen, list) and len(set(chosen)) == len(chosen) \
            and set(chosen) <= {o["id"] for o in q["options"]} \
            and (q["type"] == "multiple_select" or len(chosen) <= 1) \
            and (q["type"] == "essay") == isinstance(text, str) and (text is None or len(text) <= 10000)
    except (TypeError, KeyError):
        return False


def events(env, r, student, body, key, attempt_id):
    a = env.attempt(attempt_id, student)
    env.writable(a, body.get("writer_token"), r.headers.get("X-CBT-Writer-Epoch"), allow_locked=True)
    items = body.get("events")
    if not isinstance(items, list) or not 1 <= len(items) <= 20 or any(
            not isinstance(e, dict) or e.get("type") not in EVENTS or not re.fullmatch(UUID_RE, str(e.get("event_id")))
            or not isinstance(e.get("client_elapsed_ms"), int) for e in items): raise Fail("INVALID_REQUEST")
    seen = {e["event_id"] for e in a["events"]}
    a["events"] += [dict(e, epoch=a["epoch"], received_at=iso(now())) for e in items if e["event_id"] not in seen]
    return {"attempt_id": a["id"], "writer_epoch": a["epoch"], "accepted_event_ids": [e["event_id"] for e in items]}


def guard(env, r, student, body, key, attempt_id):
    a = env.attempt(attempt_id, student)
    env.writable(a, body.get("writer_token"), r.headers.get("X-CBT-Writer-Epoch"), allow_locked=True)
    if body.get("event_id") != key or body.get("reason") not in ("background", "multi_window", "overlay", "interrupted"):
        raise Fail("INVALID_REQUEST")
    a["locked"] = True
    a["guards"].append({"event_id": key, "reason": body["reason"], "epoch": a["epoch"], "at": iso(now())})
    log("[%s] attempt %s locked by guard report: %s" % (env.name, a["id"], body["reason"]))
    return {"attempt_id": a["id"], "writer_epoch": a["epoch"], "event_id": key, "locked": True}


def photos_post(env, r, student, body, key, attempt_id):
    a = env.attempt(attempt_id, student)
    env.writable(a, body.get("writer_token"), r.headers.get("X-CBT-Writer-Epoch"), paused_blocks=True)
    if body.get("base_revision") != a["revision"]: raise Fail("REVISION_CONFLICT")
    q = next((q for q in env.sets[a["set"]] if q["id"] == body.get("question_id")), None)
    photo_id, op = str(body.get("photo_id")), body.get("operation")
    if not q or not re.fullmatch(UUID_RE, photo_id) or op not in ("put", "delete"): raise Fail("INVALID_REQUEST")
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
        size = jpeg_size(jpeg)
        if not size or not all(64 <= v <= 2400 for v in size): raise Fail("INVALID_PHOTO")
        if old and a["replacements"] >= 20: raise Fail("PHOTO_REPLACEMENT_LIMIT")
        if not old and sum(1 for p in a["photos"].values() if p["question"] == q["id"]) >= 3: raise Fail("PHOTO_LIMIT")
        a["replacements"] += bool(old)
        a["photos"][photo_id] = {"question": q["id"], "jpeg": jpeg, "sha256": sha(jpeg), "at": now()}
    a["revision"] += 1
    photo = a["photos"].get(photo_id)
    return {"attempt_id": a["id"], "revision": a["revision"], "photo_id": photo_id, "question_id": q["id"],
            "operation": op, "sha256": photo and photo["sha256"], "bytes": photo and len(photo["jpeg"])}


def jpeg_size(b):
    """(width, height) from a baseline or progressive JPEG's SOF segment, or None."""
    if b[:2] != b"\xff\xd8": return None
    i = 2
    while i + 9 < len(b) and b[i] == 0xFF:
        marker, length = b[i + 1], int.from_bytes(b[i + 2:i + 4], "big")
        if marker in (0xC0, 0xC1, 0xC2):
            return int.from_bytes(b[i + 7:i + 9], "big"), int.from_bytes(b[i + 5:i + 7], "big")
        i += 2 + length
    return None


def submit(env, r, student, body, key, attempt_id):
    a = env.attempt(attempt_id, student)
    env.writable(a, body.get("writer_token"), r.headers.get("X-CBT-Writer-Epoch"), paused_blocks=True)
    if body.get("base_revision") != a["revision"]: raise Fail("REVISION_CONFLICT")
    if body.get("confirmed") is not True: raise Fail("INVALID_REQUEST")
    env.finish(a, "student_submit")
    return {"attempt_id": a["id"], "receipt_id": a["receipt"]["receipt_id"], "status": a["status"],
            "submitted_at": a["receipt"]["submitted_at"]}


def recover(env, r, student, body, key, attempt_id):
    a = env.attempt(attempt_id, student)
    if a["status"] != "in_progress": raise Fail("ATTEMPT_CLOSED")
    if a["locked"]: raise Fail("ATTEMPT_LOCKED")
    if a["writer"] or not same(body.get("writer_token"), a["prev_writer"]) \
            or r.headers.get("X-CBT-Writer-Epoch") != str(a["epoch"] - 1) \
            or body.get("client_instance_id") != a["client"]: raise Fail("WRITER_CONFLICT")
    a.update(writer=secrets.token_hex(32), prev_writer=None, revision=a["revision"] + 1)
    log("[%s] attempt %s recovered, epoch %d" % (env.name, a["id"], a["epoch"]))
    return env.grant(a, reconciliation_required=True, discard_previous_epoch_outbox=True)


def status(env, r, student, attempt_id): return env.status(env.attempt(attempt_id, student))


def answers_get(env, r, student, attempt_id):
    a = env.attempt(attempt_id, student)
    env.reader(a, r.headers, r.q("snapshot_version"))
    if r.q("revision") != str(a["revision"]): raise Fail("REVISION_CONFLICT")
    rows = [q for q in env.sets[a["set"]] if q["position"] > cursor(r)][:limit(r, 100)]
    items = [dict({"selected_option_ids": [], "answer_text": None, "is_doubtful": False},
                  **a["answers"].get(q["id"], {}), question_id=q["id"]) for q in rows]
    more = rows and rows[-1]["position"] < env.sets[a["set"]][-1]["position"]
    return {"attempt_id": a["id"], "snapshot_version": env.snapshots[a["set"]], "revision": a["revision"],
            "items": items, "next_cursor": str(rows[-1]["position"]) if more else None}


def questions(env, r, student, attempt_id):
    a = env.attempt(attempt_id, student)
    env.reader(a, r.headers, r.q("snapshot_version"))
    rows = [q for q in env.sets[a["set"]] if q["position"] > cursor(r)][:limit(r, 20)]
    more = rows and rows[-1]["position"] < env.sets[a["set"]][-1]["position"]
    return {"snapshot_version": env.snapshots[a["set"]], "items": rows,
            "next_cursor": str(rows[-1]["position"]) if more else None}


def cursor(r):
    c = r.q("cursor")
    if c is not None and not re.fullmatch(r"[1-9][0-9]{0,9}", c): raise Fail("INVALID_REQUEST")
    return int(c or 0)


def limit(r, most):
    n = r.q("limit") or str(most)
    if not n.isdigit() or not 1 <= int(n) <= most: raise Fail("INVALID_REQUEST")
    return int(n)


def media(env, r, student, attempt_id, question_id):
    a = env.attempt(attempt_id, student)
    env.reader(a, r.headers, r.q("snapshot_version"))
    if question_id not in env.media or all(q["id"] != question_id for q in env.sets[a["set"]]): raise Fail("NOT_FOUND")
    mime, blob = env.media[question_id]
    return Raw(blob, mime, [("X-Content-SHA256", sha(blob))])


def photos_get(env, r, student, attempt_id, photo_id=None):
    a = env.attempt(attempt_id, student)
    if not a["writer"] or not same(r.headers.get("X-CBT-Writer"), a["writer"]) \
            or r.headers.get("X-CBT-Writer-Epoch") != str(a["epoch"]): raise Fail("WRITER_CONFLICT")
    if photo_id:
        if photo_id not in a["photos"]: raise Fail("NOT_FOUND")
        return Raw(a["photos"][photo_id]["jpeg"], "image/jpeg")
    rows = sorted(a["photos"].items(), key=lambda kv: kv[1]["at"])
    return {"attempt_id": a["id"], "items": [{"id": k, "question_id": p["question"], "sha256": p["sha256"],
                                              "bytes": len(p["jpeg"])} for k, p in rows]}


def receipt(env, r, student, attempt_id):
    a = env.attempt(attempt_id, student)
    if not a.get("receipt"): raise Fail("RECEIPT_NOT_READY")
    return a["receipt"]


def resolution(env, r, student, attempt_id):
    a = env.attempts.get(attempt_id)
    a = env.settle(a) if a and a["student"] == student else None
    return {"attempt_id": attempt_id, "state": env.resolution(a), "exam_id": a and a["exam"]}


ROUTES = [
    ("GET", "security-policy", policy), ("GET", "me", me), ("GET", "exams", exams),
    ("GET", "exams/(%s)" % ID, exam_detail), ("GET", "notifications", notifications),
    ("POST", "notifications/read", mark_read), ("POST", "notifications/(%s)/read" % ID, mark_read),
    ("POST", "notifications/device", device), ("POST", "notifications/device/remove", device_remove),
    ("POST", "exams/(%s)/attempts" % ID, start), ("POST", "exams/(%s)/transfer" % ID, transfer),
    ("GET", "exams/(%s)/(start|transfer)-resolution/(%s)" % (ID, UUID_RE), request_resolution),
    ("GET", "attempts/(%s)" % ID, status), ("POST", "attempts/(%s)/answers" % ID, answers_post),
    ("GET", "attempts/(%s)/answers" % ID, answers_get), ("GET", "attempts/(%s)/questions" % ID, questions),
    ("GET", "attempts/(%s)/media/(%s)" % (ID, ID), media), ("POST", "attempts/(%s)/photos" % ID, photos_post),
    ("GET", "attempts/(%s)/photos" % ID, photos_get), ("GET", "attempts/(%s)/photos/(%s)" % (ID, UUID_RE), photos_get),
    ("POST", "attempts/(%s)/events" % ID, events), ("POST", "attempts/(%s)/guard" % ID, guard),
    ("POST", "attempts/(%s)/submit" % ID, submit), ("GET", "attempts/(%s)/receipt" % ID, receipt),
    ("GET", "attempts/(%s)/resolution" % ID, resolution), ("POST", "attempts/(%s)/recover-unlock" % ID, recover),
]
COMMANDS = {start, transfer, answers_post, events, guard, photos_post, submit, recover}


# ------------------------------------------------------------------------------------------------
# Supervisor and test control: /_stub/*
# ------------------------------------------------------------------------------------------------
def control(env, r):
    p = r.path[len("/_stub/"):]
    if p == "attempts" and r.method == "GET":
        return {"attempts": [dict(id=a["id"], exam=a["exam"], student=a["student"], status=a["status"],
                                  epoch=a["epoch"], locked=a["locked"], paused=a["paused"], revision=a["revision"],
                                  resolution=a["resolution"]) for a in map(env.settle, env.attempts.values())]}
    match = re.fullmatch(r"attempts/(%s)/([a-z-]+)" % ID, p)
    if match and r.method == "POST":
        a = env.attempts.get(match.group(1))
        if not a: raise Fail("NOT_FOUND")
        action, a = match.group(2), env.settle(a)
        if action in ("transfer-code", "unlock") and a["status"] != "in_progress": raise Fail("ATTEMPT_CLOSED")
        if action == "transfer-code":
            code = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(8))
            env.transfer_codes[code] = {"attempt": a["id"], "exam": a["exam"], "student": a["student"],
                                        "expires": now() + 900, "used": False}
            log("[%s] transfer code for attempt %s: %s-%s" % (env.name, a["id"], code[:4], code[4:]))
            return {"code": code[:4] + "-" + code[4:], "attempt_id": a["id"], "expires_at": iso(now() + 900)}
        if action == "unlock":
            if a["writer"] or a["locked"]:  # a second unlock before the recovery changes nothing
                a.update(epoch=a["epoch"] + 1, locked=False, prev_writer=a["writer"] or a["prev_writer"], writer=None)
            log("[%s] attempt %s unlocked by supervisor, epoch %d" % (env.name, a["id"], a["epoch"]))
            return env.status(a)
        if action in ("pause", "resume"):
            a["paused"] = action == "pause"
            log("[%s] attempt %s %s" % (env.name, a["id"], "stops accepting answers" if a["paused"] else "accepts answers"))
            return env.status(a)
        if action == "resolve":
            state = r.q("state")
            if state not in ("completed", "closed", "deleted"): raise Fail("INVALID_REQUEST")
            if state == "completed" and a["status"] == "in_progress": env.finish(a, "session_closed")
            elif state == "completed" and not a.get("receipt"): raise Fail("INVALID_REQUEST")
            elif state != "completed":
                if a["status"] == "in_progress": a.update(status="invalidated", locked=False)
                a["resolution"] = state
            log("[%s] attempt %s resolved: %s" % (env.name, a["id"], a["resolution"]))
            return {"attempt_id": a["id"], "state": a["resolution"], "status": a["status"]}
    if p == "tokens/expire" and r.method == "POST":
        for entry in env.access.values(): entry["expires"] = 0
        log("[%s] all access tokens expired" % env.name)
        return {"expired": len(env.access)}
    if p == "notifications" and r.method == "POST":
        body = r.json()
        if body.get("student") not in env.students: raise Fail("NOT_FOUND")
        mine = env.notices.setdefault(body["student"], [])
        notice = {"id": str(max([int(n["id"]) for ns in env.notices.values() for n in ns] + [800]) + 1),
                  "category": body.get("category", "school"), "title": body.get("title", "Informasi sekolah"),
                  "body": body.get("body", ""), "action_path": body.get("action_path", "notifications"), "read": False}
        mine.append(notice)
        log("[%s] notification %s added for student %s" % (env.name, notice["id"], body["student"]))
        return notice
    if p == "otp" and r.method == "GET":
        identity = (r.q("identity") or "").strip().lower()
        if identity not in env.otp: raise Fail("NOT_FOUND")
        return {"identity": identity, "code": env.otp[identity]}
    if p == "devices" and r.method == "GET":
        return {"devices": list(env.devices.values())}
    if p == "play-policy" and r.method == "POST":
        body = r.json()
        app = FEEDS["apps"].get(body.get("app", "cbt"))
        if not app or not isinstance(body.get("version_code"), int): raise Fail("INVALID_REQUEST")
        app["play_version_code"] = body["version_code"]
        return {"app": body.get("app", "cbt"), "version_code": body["version_code"]}
    raise Fail("NOT_FOUND")


# ------------------------------------------------------------------------------------------------
# Feeds: theme, event images, release histories, update manifests, device/IP
# ------------------------------------------------------------------------------------------------
def feeds(r):
    apps, host, app = FEEDS["apps"], r.host, r.q("app")
    if host in ("www.school.example", "demo.school.example"):
        if r.path == "/aplikasi/tema.json" and app in ("cbt", "siswa", "guru"):
            ev = FEEDS["theme"]
            live = ev["starts"] <= now() < ev["ends"]
            event = {k: ev[k] for k in ("id", "kind", "palette", "icon", "title", "tagline", "message", "footer")}
            event.update(starts_at=wib(ev["starts"]), ends_at=wib(ev["ends"]),
                         image={"sha256": ev["sha"], "path": "/uploads/app-events/%s.png" % ev["sha"]})
            return Raw(json.dumps({"schema_version": 1, "app": app, "server_time": int(now()),
                                   "event": event if live else None}).encode(), "application/json")
        if r.path == "/uploads/app-events/%s.png" % FEEDS["theme"]["sha"]:
            return Raw(FEEDS["theme"]["png"], "image/png")
    match = re.fullmatch(r"/aplikasi/([a-z]+)/(riwayat|rilis)\.json", r.path)
    if match and match.group(1) in apps and host in ("rilis.example", "www.school-apps.example"):
        a, slug = apps[match.group(1)], match.group(1)
        if match.group(2) == "riwayat":
            return Raw(json.dumps({"schema_version": 1, "app": slug, "releases": a["history"]}).encode(),
                       "application/json")
        if host == "www.school-apps.example":  # the installed version again: parsable, never newer
            rel = a["release"]
            digest = sha(("waskita-%s-%d" % (a["prefix"], rel["version_code"])).encode())
            return Raw(json.dumps({"schema_version": 1, "status": "available", "package_name": a["package"], "release": dict(
                rel, size_bytes=1, sha256=digest, signer_sha256="fefb05a1ae5086628f235b4e6a7c043aee4ea4a20f15f35adca1291fbaacb67e",
                download_path="/aplikasi/%s/unduh/waskita-%s-%d-%s.apk" % (slug, a["prefix"], rel["version_code"], digest[:12]))
            }).encode(), "application/json")
    if host == "school-updates.example" and r.path == "/aplikasi/pembaruan-play.json" and app in apps:
        a = apps[app]
        return Raw(json.dumps({"schema_version": 1, "package_name": a["package"], "version_code": a["play_version_code"],
                               "production_available": a["production_available"]}).encode(), "application/json")
    if host == "updates.example" and r.path == "/aplikasi/perangkat.json":
        return Raw(json.dumps({"schema_version": 1, "ip": r.client, "observed_at": iso(now())}).encode(),
                   "application/json")
    return Raw(b"Not found\n", "text/plain", status=404)


def wib(t): return datetime.fromtimestamp(t, timezone(timedelta(hours=7))).isoformat(timespec="seconds")


# ------------------------------------------------------------------------------------------------
# HTTP plumbing
# ------------------------------------------------------------------------------------------------
class Raw:
    def __init__(self, body, ctype, headers=(), status=200):
        self.body, self.ctype, self.headers, self.status = body, ctype, list(headers), status


class Request:
    def __init__(self, handler, method):
        url = urlsplit(handler.path)
        self.method, self.path, self.headers, self.client = method, url.path, handler.headers, handler.client_address[0]
        self.query = parse_qs(url.query)
        self.host = (handler.headers.get("Host") or "").split(":")[0].lower()
        self.body, self.out_headers = b"", []

    def q(self, name): return self.query.get(name, [None])[0]

    def json(self):
        try:
            value = json.loads(self.body or b"{}")
            if isinstance(value, dict): return value
        except ValueError:
            pass
        raise Fail("INVALID_REQUEST")

    def form(self): return {k: v[0] for k, v in parse_qs(self.body.decode("utf-8", "replace")).items()}


class Handler(BaseHTTPRequestHandler):
    protocol_version, server_version, timeout = "HTTP/1.1", "WaskitaStub/1", 60

    def do_GET(self): self.serve("GET")
    def do_POST(self): self.serve("POST")
    def do_PUT(self): self.serve("PUT")
    def do_DELETE(self): self.serve("DELETE")
    def log_message(self, *args): pass

    def serve(self, method):
        r = Request(self, method)
        role, env_name = HOSTS.get(r.host, (None, None))
        env = ENVS.get(env_name)
        length = int(self.headers.get("Content-Length") or 0)
        if length > 4 * 1024 * 1024:
            self.close_connection = True
            return self.reply(r, 413, b'{"error":{"code":"PAYLOAD_TOO_LARGE"}}', "application/json", "PAYLOAD_TOO_LARGE")
        r.body = self.rfile.read(length)
        with LOCK:
            answer = self.route(r, role, env)
        self.reply(r, *answer)

    def route(self, r, role, env):
        """Returns (status, body, content type, log note, headers); runs under the state lock."""
        kind = "siswa" if r.path.startswith("/api/siswa/") else "exam" if role == "exam" else "plain"
        try:
            if role is None: raise Fail("unknown host", 421)
            if role == "exam" and r.path.startswith("/_stub/"): result = control(env, r)
            elif role == "exam": result = exam_api(env, r)
            elif role == "portal": result = portal(env, r)
            else: result = feeds(r)
        except Fail as f:
            return self.fail(kind, f)
        except Exception as e:  # a bug in the stub: say so, keep serving
            log("ERROR %s %s: %r" % (r.method, r.path, e))
            return self.fail(kind, Fail("INTERNAL", 500, "Kesalahan server stub."))
        if isinstance(result, Raw):
            return result.status, result.body, result.ctype, "", result.headers
        if role == "portal":  # portal answers are (status, body) without an envelope
            return result[0], json.dumps(result[1]).encode(), "application/json", "", []
        if r.path.startswith("/_stub/"):
            return 200, json.dumps(result).encode(), "application/json", "", []
        envelope = {"meta": {"server_time": iso(now(), True), "request_id": rid()}, "data": result}
        return 200, json.dumps(envelope).encode(), "application/json; charset=utf-8", "", []

    def fail(self, kind, f):
        headers = [("Retry-After", str(max(1, f.retry)))] if f.retry else []
        body = {"error": {"code": f.code}, "meta": {"request_id": rid()}} if kind == "exam" else \
            {"ok": False, "message": f.message or f.code} if kind == "siswa" else {"error": f.code}
        return f.status, json.dumps(body).encode(), "application/json", f.code, headers

    def reply(self, r, status, body, ctype, note, headers=()):
        self.send_response(status)
        for k, v in [("Content-Type", ctype), ("Content-Length", str(len(body))), ("Cache-Control", "no-store")] \
                + list(headers) + r.out_headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)
        log("%s %s %s -> %d %s" % (r.host, r.method, r.path, status, note))


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, address):
        """The TLS handshake runs in the request's own thread, so a slow client blocks nobody."""
        try:
            request.settimeout(30)
            tls = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            super().finish_request(tls, address)
        finally:
            try: tls.close()
            except OSError: pass


def certificate():
    """A self-signed certificate for every host (keytool), its PEM for Python and curl, a truststore."""
    names = ",".join(sorted(HOSTS))
    p12, pem, cert, trust, mark = (os.path.join(RUN, f) for f in
                                   ("server.p12", "server-key.pem", "server.pem", "truststore.p12", "names.txt"))
    if os.path.exists(mark) and open(mark).read() == names and all(map(os.path.exists, (pem, cert, trust))):
        return cert, pem
    os.makedirs(RUN, exist_ok=True)
    for f in (p12, pem, cert, trust): os.path.exists(f) and os.remove(f)
    store = ["-storetype", "PKCS12", "-storepass", "changeit"]
    run = lambda *cmd: subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)
    run("keytool", "-genkeypair", "-alias", "waskita-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=Waskita stub server", "-ext", "SAN=" + ",".join("dns:" + h for h in sorted(HOSTS)),
        "-ext", "EKU=serverAuth", "-keystore", p12, "-keypass", "changeit", *store)
    run("openssl", "pkcs12", "-in", p12, "-nodes", "-nocerts", "-passin", "pass:changeit", "-out", pem)
    run("keytool", "-exportcert", "-rfc", "-alias", "waskita-stub", "-keystore", p12, "-file", cert, *store)
    run("keytool", "-importcert", "-noprompt", "-alias", "waskita-stub", "-file", cert, "-keystore", trust, *store)
    open(mark, "w").write(names)
    log("certificate made for %s" % names)
    return cert, pem


def main():
    global LOG, QUIET
    args = sys.argv[1:]
    cmd = args[args.index("--") + 1:] if "--" in args else None
    QUIET = cmd is not None  # around a command the log goes to stubs/run/server.log only
    os.makedirs(RUN, exist_ok=True)
    LOG = open(os.path.join(RUN, "server.log"), "a", encoding="utf-8")
    start_time = now()
    for name, origin in (("school", "https://www.school.example"), ("demo", "https://demo.school.example")):
        ENVS[name] = Env(name, origin, start_time)
    FEEDS.update(json.load(open(os.path.join(DATA, "feeds.json"), encoding="utf-8")))
    theme = FEEDS["theme"]
    theme.update(png=open(os.path.join(DATA, theme["image"]), "rb").read(),
                 starts=start_time + 86400 * theme["starts_days"], ends=start_time + 86400 * theme["ends_days"])
    theme["sha"] = sha(theme["png"])
    cert, key = certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    context.set_alpn_protocols(["http/1.1"])
    server = Server(("127.0.0.1", 443), Handler)
    server.context = context
    log("listening on https://127.0.0.1:443 for %s" % ", ".join(sorted(HOSTS)))
    if cmd is None:
        try: server.serve_forever()
        except KeyboardInterrupt: pass
        return 0
    threading.Thread(target=server.serve_forever, daemon=True).start()
    try: code = subprocess.call(cmd)
    except OSError as e: log("cannot run %s: %s" % (cmd[0] if cmd else "", e)); code = 127
    server.shutdown()
    log("stopped; %s exited with %d" % (" ".join(cmd), code))
    return code


if __name__ == "__main__":
    sys.exit(main())
