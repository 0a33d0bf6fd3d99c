#!/usr/bin/env python3
"""Stand-in for the EMS backend, written for running the gardu app here (not the real EMS).

Python 3 standard library only.  Start:  python3 stubs/ems_server.py [--port 8080] [--token-ttl 300]
Listens on 127.0.0.1.  Seed data: stubs/seed.json.  Everything the app sends is kept in memory
(photos in a temp dir) and is gone when the server stops.  JSON field names follow the Kotlin data
classes in src/main/java/com/example/data/api (Moshi: property name = JSON name).
"""
import argparse, hashlib, json, math, os, re, secrets, shutil, subprocess, tempfile, threading, time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

WIB = timezone(timedelta(hours=7))
R_NETRAL_OHM = 0.15      # assumed neutral conductor resistance for loss estimates
TARIF_RP_KWH = 1444.70   # Rp per kWh for the impact figures
JAM_PER_BULAN = 720
V_FASA = 230.0           # nominal phase voltage, for customer current estimates
UMUR_UKUR_HARI = 90      # SaringGardu.AMBANG_UKUR_ULANG_HARI
REVIEW_PERMS = {"measurement.validate", "reports.read", "wo.approve"}
RENTANG = {"tegangan_v": [180, 260], "arus_a": [0, 1500], "arus_netral_a": [0, 600],
           "tegangan_puncak_v": [250, 400], "tegangan_ll_v": [320, 450], "arus_puncak_a": [0, 2500],
           "nh_fuse_a": [16, 630], "pf": [0, 1], "thd_tegangan_pct": [0, 20], "thd_arus_pct": [0, 100]}
STATUSES = ("menunggu", "perlu_tinjau", "divalidasi", "ditolak")

class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message

def now():
    return datetime.now(WIB).replace(microsecond=0)

def iso(dt):
    return dt.astimezone(WIB).isoformat(timespec="seconds") if dt else None

def parse_time(s):
    """ISO-8601 as the app sends it; no offset = UTC (as SaringGardu reads it); a bare date = WIB midnight."""
    if not s:
        return None
    try:
        if re.fullmatch(r"\d{4}-\d\d-\d\d", s.strip()):
            return datetime.fromisoformat(s.strip()).replace(tzinfo=WIB)
        dt = datetime.fromisoformat(s.strip().replace("Z", "+00:00"))
        return dt if dt.tzinfo else dt.replace(tzinfo=timezone.utc)
    except ValueError:
        return None

def rnd(x, n=1):
    return None if x is None else round(x, n)

def num(v, default=0.0):
    try:
        return default if v is None or v == "" else float(v)
    except (TypeError, ValueError):
        return default

# ------------------------------------------------------------------ electrical calculations
def unbalance_pct(r, s, t):
    """Ketidakseimbangan.persen: mean of |I/avg - 1| over the three phases, in percent."""
    avg = (r + s + t) / 3.0
    return 0.0 if avg <= 0 else (abs(r / avg - 1) + abs(s / avg - 1) + abs(t / avg - 1)) / 3.0 * 100.0

def tingkat(p):  # Ketidakseimbangan.tingkat
    return "Baik" if p < 10 else "Cukup" if p < 20 else "Kurang" if p < 25 else "Buruk"

def unbalance_bucket(p):  # labels EmsDashboard looks up
    return "normal" if p < 10 else "perlu perhatian" if p < 20 else "kritis"

def loading_bucket(p):
    if p is None:
        return "belum diukur"
    return "di bawah 30%" if p < 30 else "30-80%" if p < 80 else "80-100%" if p < 100 else "di atas 100%"

def neutral_phasor(r, s, t):
    """|I_R + I_S∠-120° + I_T∠120°|: fundamental neutral current, equal power factors assumed."""
    return math.hypot(r - 0.5 * s - 0.5 * t, math.sqrt(3) / 2 * (t - s))

def neutral_loss_kw(i_n):
    return (i_n or 0.0) ** 2 * R_NETRAL_OHM / 1000.0

def unbalance_obj(r, s, t, i_n):
    cur, avg, p = {"R": r, "S": s, "T": t}, (r + s + t) / 3.0, unbalance_pct(r, s, t)
    return {"i_avg": rnd(avg, 2), "unbalance_pct": rnd(p, 2), "category": tingkat(p),
            "neutral_ratio_pct": rnd((i_n or 0) / avg * 100 if avg > 0 else 0.0, 2),
            "dominant_phase": max(cur, key=cur.get), "lightest_phase": min(cur, key=cur.get)}

def nominal_current(tf):
    return tf["capacity_kva"] * 1000 / (math.sqrt(3) * (tf.get("voltage_lv") or 400)) if tf["capacity_kva"] else 0.0

def loading_obj(tf, v, i, pf):
    """Loading % = sum(V_phase * I_phase) / 1000 / kVA * 100.  pf 0 = not entered, 0.85 assumed for kW."""
    kva = sum(v[k] * i[k] for k in "rst") / 1000.0
    kw = sum(v[k] * i[k] * (pf[k] if 0 < pf[k] <= 1 else 0.85) for k in "rst") / 1000.0
    cap = tf["capacity_kva"] or 0
    pct = kva / cap * 100 if cap else 0.0
    return {"total_kva": rnd(kva, 2), "total_kw": rnd(kw, 2), "loading_pct": rnd(pct, 2),
            "category": loading_bucket(pct), "nominal_current_a": rnd(nominal_current(tf), 1),
            "available_kva": rnd(cap - kva, 2)}

def distance_m(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))

def quality_flags(req, tf, v, i, i_n, load_pct, measured_at, t_now):
    """Flags for odd readings, as EmsTandaMutu: {field, message, severity: warning|critical}."""
    flags = []
    add = lambda f, msg, sev="warning": flags.append({"field": f, "message": msg, "severity": sev})
    i_nom = nominal_current(tf)
    for k in "rst":
        P = k.upper()
        if v[k] <= 0:
            add("v_" + k, f"Tegangan fase {P} kosong.", "critical")
        elif not 100 <= v[k] <= 300:
            add("v_" + k, f"Tegangan fase {P} {v[k]:g} V tidak wajar.", "critical")
        elif not 207 <= v[k] <= 242:
            add("v_" + k, f"Tegangan fase {P} {v[k]:g} V di luar batas layanan (207–242 V).")
        if req.get("i_" + k) is None:
            add("i_" + k, f"Arus fase {P} tidak diisi.", "critical")
        elif i[k] < 0:
            add("i_" + k, f"Arus fase {P} negatif.", "critical")
        elif i_nom and i[k] > 1.5 * i_nom:
            add("i_" + k, f"Arus fase {P} {i[k]:g} A melebihi 150% arus nominal ({i_nom:.0f} A).")
    if all(req.get("i_" + k) is not None for k in "rst") and sum(i.values()) == 0:
        add("i_r", "Arus ketiga fase nol.", "critical")
    if req.get("i_n") is None:
        add("i_n", "Arus netral tidak diisi.")
    elif i_n < 0:
        add("i_n", "Arus netral negatif.", "critical")
    elif i_n > max(i.values()) > 0:
        add("i_n", "Arus netral lebih besar dari arus fase terbesar.")
    if load_pct > 150:
        add("i_r", f"Pembebanan {load_pct:.0f}% tidak wajar untuk trafo {tf['capacity_kva']:g} kVA.")
    if measured_at > t_now + timedelta(minutes=10):
        add("measured_at", "Waktu ukur berada di masa depan.")
    elif measured_at < t_now - timedelta(days=7):
        add("measured_at", "Waktu ukur lebih dari 7 hari sebelum dikirim.")
    if req.get("lat") is not None and req.get("lng") is not None and tf.get("lat") is not None:
        d = distance_m(num(req["lat"]), num(req["lng"]), tf["lat"], tf["lng"])
        if d > 300:
            add("lat", f"Lokasi ukur {d:.0f} m dari titik gardu.")
    for j in req.get("jurusan") or []:
        for k in "rst":
            fuse, ij = int(num(j.get("nh_fuse_" + k))), num(j.get("i_" + k))
            if fuse and ij > fuse:
                add("jurusan", f"Jurusan {j.get('jurusan')}: arus fase {k.upper()} {ij:g} A melebihi NH fuse {fuse} A.")
    return flags

def jurusan_rows(req):
    """Stored per-jurusan rows (EmsJurusanTerukur) and the analysis (EmsJurusanAnalysis)."""
    jur = req.get("jurusan") or []
    totals = [sum(num(j.get("i_" + k)) for k in "rst") for j in jur]
    grand, rows = sum(totals), []
    for j, tot in zip(jur, totals):
        r, s, t = (num(j.get("i_" + k)) for k in "rst")
        fuses = [int(num(j.get("nh_fuse_" + k))) for k in "rst"]
        rows.append({"jurusan": str(j.get("jurusan") or ""), "i_r": r, "i_s": s, "i_t": t, "i_n": num(j.get("i_n")),
                     "unbalance_pct": rnd(unbalance_pct(r, s, t), 2), "share_pct": rnd(tot / grand * 100, 1) if grand else None,
                     "nh_fuse_r": fuses[0] or None, "nh_fuse_s": fuses[1] or None, "nh_fuse_t": fuses[2] or None,
                     "nh_fuse_rating": max(fuses) or None})
    if not rows:
        return rows, None
    hi, lo = totals.index(max(totals)), totals.index(min(totals))
    return rows, {"heaviest_jurusan": rows[hi]["jurusan"] if grand else None,
                  "lightest_jurusan": rows[lo]["jurusan"] if grand else None,
                  "spread_pct": rnd((totals[hi] - totals[lo]) / (grand / len(rows)) * 100, 1) if grand else 0.0}

# ------------------------------------------------------------------ in-memory store
class Store:
    def __init__(self, seed, upload_dir, token_ttl):
        self.lock = threading.RLock()
        self.upload_dir, self.token_ttl, self.counter = upload_dir, token_ttl, 0
        self.units = {u["id"]: u for u in seed["units"]}
        self.users = {a["id"]: a for a in seed["accounts"]}
        self.teams, self.targets = seed.get("teams", []), seed.get("targets", {})
        self.tfs = {t["id"]: dict(t, last_unbalance_pct=None, last_loading_pct=None, last_measured_at=None)
                    for t in seed["transformers"]}
        self.customers = seed.get("customers", [])
        self.measurements, self.notifications, self.photos, self.reads = [], [], [], {}
        self.idem_measure, self.idem_photo, self.access, self.refresh = {}, {}, {}, {}
        t0 = now()
        self.work_orders = [dict(w, transformer_id=self.find_tf(w["transformer"])["id"],
                                 due_at=t0 + timedelta(days=w["due_days"])) for w in seed.get("work_orders", [])]
        self.load_seed_measurements(seed.get("measurements", []), t0)
        for n in seed.get("notifications", []):
            self.notify(self.user_by_name(n["user"])["id"], n["title"], n.get("body"), n.get("severity"),
                        n.get("transformer_code"), t0 - timedelta(days=n.get("days_ago", 0)), n.get("read", False))

    def next_id(self, prefix):
        self.counter += 1
        return f"{prefix}-{self.counter:05d}"

    def user_by_name(self, username):
        return next((u for u in self.users.values() if u["username"] == username), None)

    def find_tf(self, key):
        t = self.tfs.get(key) or next((t for t in self.tfs.values() if t["code"].lower() == str(key).lower()), None)
        if not t:
            raise ApiError(404, "Gardu tidak ditemukan.")
        return t

    def load_seed_measurements(self, items, t0):
        """Seed measurements go through the same calculation and validation as the app's."""
        def when(m):
            hh, mm = (int(x) for x in m.get("time", "09:00").split(":"))
            return min((t0 - timedelta(days=m.get("days_ago", 0))).replace(hour=hh, minute=mm, second=0),
                       t0 - timedelta(minutes=5))
        for n, m in enumerate(sorted(items, key=when)):
            at = when(m)
            req = {"measured_at": iso(at), "notes": m.get("notes", ""), "i_n": m.get("i_n"),
                   "idempotency_key": f"seed-{n}", "jurusan": m.get("jurusan", [])}
            for k, vv, ii, pf in zip("rst", m["v"], m["i"], m["pf"]):
                req.update({"v_" + k: vv, "i_" + k: ii, "pf_" + k: pf})
            res = self.submit(self.user_by_name(m["by"]), self.find_tf(m["transformer"]), req, f"seed-{n}", "seed", at)
            if m.get("validation"):
                val = m["validation"]
                self.decide(self.user_by_name(val["by"]), self.measurement(res["id"]), val["status"],
                            val.get("note", ""), min(at + timedelta(hours=20), t0 - timedelta(minutes=1)))
                if at < t0 - timedelta(days=3):  # older seed news counts as already read
                    self.notifications[-1]["read_at"] = self.notifications[-1]["created_at"]

    # --- auth
    def issue_access(self, uid, rt):
        tok = secrets.token_urlsafe(24)
        self.access[tok] = {"user": uid, "exp": time.time() + self.token_ttl, "refresh": rt}
        return tok

    def authenticate(self, header):
        if not header or not header.startswith("Bearer "):
            raise ApiError(401, "Belum masuk: token akses tidak ada.")
        entry = self.access.get(header[7:].strip())
        if not entry:
            raise ApiError(401, "Token akses tidak dikenal.")
        if entry["exp"] < time.time():
            raise ApiError(401, "Token akses kedaluwarsa, silakan perpanjang sesi.")
        return self.users[entry["user"]]

    # --- scope: a user sees the gardu of their unit and its sub-units
    def subtree(self, unit_id):
        out, todo = set(), [unit_id]
        while todo:
            u = todo.pop()
            if u and u not in out:
                out.add(u)
                todo += [x["id"] for x in self.units.values() if x.get("parent_id") == u]
        return out

    def visible_tfs(self, user):
        units = self.subtree(user["unit_id"])
        return [t for t in self.tfs.values() if t["unit_id"] in units]

    def visible_measurements(self, user):
        """Reviewers see their units' measurements; a field officer only their own."""
        ids = {t["id"] for t in self.visible_tfs(user)}
        reviewer = bool(REVIEW_PERMS & set(user["permissions"]))
        return [m for m in self.measurements if m["transformer_id"] in ids and (reviewer or m["measured_by"] == user["id"])]

    def measurement(self, mid):
        m = next((m for m in self.measurements if m["id"] == mid), None)
        if not m:
            raise ApiError(404, "Pengukuran tidak ditemukan.")
        return m

    def notify(self, uid, title, body, severity, tcode, at=None, read=False):
        at = at or now()
        self.notifications.append({"id": self.next_id("NTF"), "user_id": uid, "title": title, "body": body,
                                   "severity": severity, "transformer_code": tcode,
                                   "read_at": iso(at) if read else None, "created_at": iso(at)})

    # --- measurements
    def submit(self, user, tf, req, key, device, received=None):
        if key in self.idem_measure:
            return dict(self.idem_measure[key], duplicate=True,
                        message="Pengukuran ini sudah diterima sebelumnya; tidak disimpan dua kali.")
        t_now = received or now()
        measured_at = (parse_time(req.get("measured_at")) or t_now).astimezone(WIB)
        v, i, pf = ({k: num(req.get(p + k)) for k in "rst"} for p in ("v_", "i_", "pf_"))
        i_n = None if req.get("i_n") is None else num(req["i_n"])
        have_i = all(req.get("i_" + k) is not None for k in "rst")
        unb = unbalance_obj(i["r"], i["s"], i["t"], i_n) if have_i else None
        load = loading_obj(tf, v, i, pf)
        flags = quality_flags(req, tf, v, i, i_n or 0.0, load["loading_pct"], measured_at, t_now)
        n_crit = sum(f["severity"] == "critical" for f in flags)
        quality = {"status": "invalid" if n_crit else "meragukan" if flags else "valid",
                   "score": float(max(0, 100 - 40 * n_crit - 15 * (len(flags) - n_crit)))}
        loss = rnd(neutral_loss_kw(i_n), 3) if i_n is not None else None
        rows, jur_analysis = jurusan_rows(req)
        mid = self.next_id("UKR")
        m = {"id": mid, "package_id": f"PKT-{measured_at:%Y%m%d}-{mid[-5:]}", "transformer_id": tf["id"],
             "stage": req.get("stage") or "monitoring", "measured_at": measured_at, "received_at": t_now,
             "duration_min": int(num(req.get("duration_min"))), "load_condition": req.get("load_condition") or None,
             "measured_by": user["id"], "device_id": device, **{"v_" + k: v[k] for k in "rst"},
             **{"i_" + k: i[k] if req.get("i_" + k) is not None else None for k in "rst"}, "i_n": i_n,
             "unb": unb, "load": load, "loss_kw": loss, "quality": quality, "flags": flags, "jurusan": rows,
             "notes": req.get("notes") or None, "lat": req.get("lat"), "lng": req.get("lng"),
             "idempotency_key": key, "validation_status": "perlu_tinjau" if flags else "menunggu",
             "validation_note": None, "validated_by": None, "validated_at": None,
             "harmonic_instrument": req.get("harmonic_instrument") or None,
             "wo_id": next((w["id"] for w in self.work_orders
                            if w["transformer_id"] == tf["id"] and w["status"] != "selesai"), None)}
        self.measurements.append(m)
        for r in self.reads.values():  # this officer's number readings at this gardu in the last 6 h belong here
            if (not r["measurement_id"] and r["user_id"] == user["id"] and r["transformer_id"] == tf["id"]
                    and t_now - timedelta(hours=6) <= r["created"] <= t_now):
                r["measurement_id"] = mid
        if rows:
            tf["jurusan_count"] = len(rows)
        last = max((x for x in self.measurements if x["transformer_id"] == tf["id"]), key=lambda x: x["measured_at"])
        tf.update(last_unbalance_pct=last["unb"]["unbalance_pct"] if last["unb"] else None,
                  last_loading_pct=last["load"]["loading_pct"], last_measured_at=last["measured_at"],
                  last_measurement_id=last["id"])
        if flags and device != "seed":
            more = f" (+{len(flags) - 1} tanda lain)" if len(flags) > 1 else ""
            for u in self.users.values():
                if "measurement.validate" in u["permissions"] and tf["unit_id"] in self.subtree(u["unit_id"]):
                    self.notify(u["id"], "Pengukuran perlu ditinjau", f"{tf['code']} oleh {user['name']}: "
                                f"{flags[0]['message']}{more}", "critical" if n_crit else "warning", tf["code"])
        result = {"id": mid, "package_id": m["package_id"], "duplicate": False,
                  "message": f"Pengukuran diterima dengan {len(flags)} tanda mutu; menunggu tinjauan." if flags
                  else "Pengukuran diterima.", "unbalance": unb, "loading": load, "loss_kw": loss,
                  "quality": quality, "jurusan": jur_analysis, "harmonisa": None}
        self.idem_measure[key] = result
        return result

    def decide(self, user, m, keputusan, catatan, at=None):
        tf, at = self.tfs[m["transformer_id"]], at or now()
        m.update(validation_status=keputusan, validation_note=catatan or None, validated_by=user["id"], validated_at=at)
        what = f"Pengukuran {tf['code']} ({m['measured_at']:%d-%m-%Y %H:%M})"
        title, sev, body = {
            "divalidasi": ("Pengukuran diterima", "info", f"{what} diterima oleh {user['name']}."),
            "ditolak": ("Pengukuran ditolak", "warning", f"{what} ditolak oleh {user['name']}. Mohon ukur ulang."),
            "perlu_tinjau": ("Pengukuran perlu ditinjau", "warning", f"{what} ditandai perlu ditinjau oleh {user['name']}."),
        }[keputusan]
        self.notify(m["measured_by"], title, body + (f" Catatan: {catatan}" if catatan else ""), sev, tf["code"], at)

    # --- views (shapes of the app's data classes)
    def tf_view(self, t, t_now):
        last, lp, up = t["last_measured_at"], t["last_loading_pct"], t["last_unbalance_pct"]
        days = (t_now - last).days if last else None
        lm = self.measurement(t["last_measurement_id"]) if t.get("last_measurement_id") else None
        nr = lm["unb"]["neutral_ratio_pct"] if lm and lm["unb"] else None
        cond_pen = {"buruk": 25, "cukup": 10}.get(t.get("condition_status"), 0)
        hi = None if lp is None else max(0.0, 100 - min(40, max(0, lp - 70) * 1.2) - min(30, (up or 0) * 0.8)
                                         - min(15, max(0, (nr or 0) - 30) * 0.3) - cond_pen)
        stale = 20 if days is None else 15 if days > UMUR_UKUR_HARI else days / UMUR_UKUR_HARI * 10
        score = min(lp or 0, 150) / 150 * 40 + min(up or 0, 50) / 50 * 30 + stale + cond_pen * 0.4
        masalah = [label for cond, label in (
            (lp is not None and lp >= 100, "beban lebih"), (lp is not None and 80 <= lp < 100, "beban tinggi"),
            (up is not None and up >= 20, "tidak seimbang"), (nr is not None and nr >= 50, "arus netral tinggi"),
            (days is None or days > UMUR_UKUR_HARI, "perlu ukur ulang"),
            (t.get("condition_status") == "buruk", "kondisi fisik buruk")) if cond]
        return {"id": t["id"], "code": t["code"], "name": t["name"], "capacity_kva": float(t["capacity_kva"]),
                "voltage_lv": float(t.get("voltage_lv") or 400), "address": t.get("address"), "lat": t.get("lat"),
                "lng": t.get("lng"), "customer_count": t.get("customer_count", 0), "jurusan_count": t.get("jurusan_count", 0),
                "status": None if lp is None else "OVERLOAD" if lp >= 100 else "WASPADA BEBAN" if lp >= 80 else "NORMAL",
                "condition_status": t.get("condition_status"), "last_unbalance_pct": up, "last_loading_pct": lp,
                "last_measured_at": iso(last), "priority_score": rnd(score, 1), "unit_id": t["unit_id"],
                "unit_name": self.units.get(t["unit_id"], {}).get("name"), "feeder_name": t.get("feeder_name"),
                "feeder_id": t.get("feeder_id"),
                "open_wo": sum(w["transformer_id"] == t["id"] and w["status"] != "selesai" for w in self.work_orders),
                "kondisi_se": tingkat(up) if up is not None else None, "health_index": rnd(hi, 1),
                "kelas_hi": None if hi is None else "Baik" if hi >= 85 else "Cukup" if hi >= 70 else "Buruk" if hi >= 50 else "Kritis",
                "dimensi_masalah": masalah}

    def m_summary(self, m):  # EmsPengukuranSaya
        tf, reads = self.tfs[m["transformer_id"]], [r for r in self.reads.values() if r["measurement_id"] == m["id"]]
        vb = self.users.get(m["validated_by"])
        return {"id": m["id"], "transformer_id": tf["id"], "transformer_code": tf["code"], "transformer_name": tf["name"],
                "measured_at": iso(m["measured_at"]), "stage": m["stage"], "loading_pct": m["load"]["loading_pct"],
                "unbalance_pct": m["unb"]["unbalance_pct"] if m["unb"] else None, "quality_status": m["quality"]["status"],
                "validation_status": m["validation_status"], "status_tinjau": m["validation_status"],
                "validation_note": m["validation_note"], "validated_by_name": vb["name"] if vb else None,
                "validated_at": iso(m["validated_at"]), "jumlah_foto": sum(p["measurement_id"] == m["id"] for p in self.photos),
                "measured_by_name": self.users[m["measured_by"]]["name"],
                "unit_name": self.units.get(tf["unit_id"], {}).get("name"),
                "bacaan_janggal": sum(bool(r["anomaly"]) for r in reads), "jumlah_bacaan": len(reads),
                "quality_flags": m["flags"]}

    def m_detail(self, m):  # EmsPengukuranDetail
        s = self.m_summary(m)
        for k in ("transformer_id", "validated_at", "jumlah_foto", "bacaan_janggal", "jumlah_bacaan"):
            s.pop(k)
        return dict(s, measured_by=m["measured_by"], notes=m["notes"],
                    **{k: m[k] for k in ("i_r", "i_s", "i_t", "i_n", "v_r", "v_s", "v_t")},
                    photos=[{k: p[k] for k in ("id", "file_path", "subject", "field_slot")}
                            for p in self.photos if p["measurement_id"] == m["id"]],
                    reads=[{k: r[k] for k in ("id", "field_slot", "field_key", "chosen_value", "corrected_value", "source", "anomaly")}
                           for r in self.reads.values() if r["measurement_id"] == m["id"]])

    def m_full(self, m):  # EmsMeasurement
        u, ld = m["unb"] or {}, m["load"]
        return {"id": m["id"], "stage": m["stage"], "measured_at": iso(m["measured_at"]), "duration_min": m["duration_min"],
                "load_condition": m["load_condition"], **{k: m[k] for k in ("v_r", "v_s", "v_t", "i_r", "i_s", "i_t", "i_n")},
                "i_avg": u.get("i_avg"), "unbalance_pct": u.get("unbalance_pct"), "unbalance_category": u.get("category"),
                "neutral_ratio_pct": u.get("neutral_ratio_pct"), "total_kva": ld["total_kva"], "total_kw": ld["total_kw"],
                "loading_pct": ld["loading_pct"], "loading_category": ld["category"], "loss_kw": m["loss_kw"],
                "quality_status": m["quality"]["status"], "notes": m["notes"],
                "measured_by_name": self.users[m["measured_by"]]["name"], "wo_id": m["wo_id"], "jurusan": m["jurusan"],
                "harmonic_instrument": m["harmonic_instrument"]}

    def recommendation(self, tf):
        """Greedy phase moves: repeatedly move the customer from the heaviest to the lightest phase whose
        estimated current is closest to half the gap, until unbalance < 10% (Baik) or 8 moves."""
        ms = [m for m in self.measurements if m["transformer_id"] == tf["id"] and m["unb"]]
        custs = [c for c in self.customers if c["transformer_id"] == tf["id"]]
        if not ms:
            return {"candidate_count": len(custs), "measured_at": None, "recommendation": None}
        m = max(ms, key=lambda x: x["measured_at"])
        cur = {"R": m["i_r"], "S": m["i_s"], "T": m["i_t"]}
        # customer current ~ connected VA / 230 V, scaled so each phase adds up to its measured current
        base = {p: sum(c["power_va"] for c in custs if c["phase"] == p) / V_FASA for p in cur}
        est = {c["idpel"]: c["power_va"] / V_FASA * (cur[c["phase"]] / base[c["phase"]] if base[c["phase"]] else 0)
               for c in custs}
        heaviest = max(cur, key=cur.get)
        before = unbalance_obj(cur["R"], cur["S"], cur["T"], m["i_n"])
        proj, moves = dict(cur), []
        while len(moves) < 8 and unbalance_pct(*proj.values()) >= 10:
            hi, lo = max(proj, key=proj.get), min(proj, key=proj.get)
            gap, done = proj[hi] - proj[lo], {mv["candidate"]["idpel"] for mv in moves}
            pool = [c for c in custs if c["phase"] == hi and c["idpel"] not in done and 0 < est[c["idpel"]] < gap]
            if not pool:
                break
            c = min(pool, key=lambda c: abs(gap / 2 - est[c["idpel"]]))
            a = est[c["idpel"]]
            proj[hi], proj[lo] = proj[hi] - a, proj[lo] + a
            moves.append({"candidate": {"idpel": c["idpel"], "name": c["name"], "phase": c["phase"], "power_va": c["power_va"],
                                        "est_current_a": rnd(a, 1), "pole_code": c.get("pole_code")},
                          "from_phase": hi, "to_phase": lo, "est_current_a": rnd(a, 1)})
        n_before, n_after = neutral_phasor(*cur.values()), neutral_phasor(*proj.values())
        projected = unbalance_obj(proj["R"], proj["S"], proj["T"], n_after)
        fmt = lambda x: f"{x:.1f}".replace(".", ",")
        if moves:
            summary = (f"Pindahkan {len(moves)} pelanggan dari fase {heaviest} ke fase "
                       f"{'/'.join(sorted({mv['to_phase'] for mv in moves}))}; ketidakseimbangan turun dari "
                       f"{fmt(before['unbalance_pct'])}% menjadi {fmt(projected['unbalance_pct'])}%.")
        elif before["unbalance_pct"] < 10:
            summary = f"Beban sudah seimbang ({fmt(before['unbalance_pct'])}%); tidak perlu pemindahan fase."
        else:
            summary = "Tidak ada pelanggan yang cocok dipindahkan; periksa data pelanggan per fase."
        caveats = ["Arus pelanggan diperkirakan dari daya tersambung, diskalakan ke arus fase terukur.",
                   f"Dihitung dari pengukuran {m['measured_at']:%d-%m-%Y %H:%M}.",
                   "Rugi netral dihitung dari arus fundamental dengan asumsi hambatan netral 0,15 Ω."]
        if (now() - m["measured_at"]).days > 30:
            caveats.append("Pengukuran sudah lebih dari 30 hari; ukur ulang sebelum eksekusi.")
        if len(custs) < (tf.get("customer_count") or 0):
            caveats.append(f"Hanya {len(custs)} dari {tf['customer_count']} pelanggan yang punya data fase.")
        return {"candidate_count": sum(c["phase"] == heaviest for c in custs), "measured_at": iso(m["measured_at"]),
                "recommendation": {"summary": summary, "before": before, "projected": projected, "moves": moves,
                                   "projected_ir": rnd(proj["R"]), "projected_is": rnd(proj["S"]), "projected_it": rnd(proj["T"]),
                                   "est_loss_reduction_kw": rnd(max(0.0, neutral_loss_kw(n_before) - neutral_loss_kw(n_after)), 3),
                                   "caveats": caveats}}

# ------------------------------------------------------------------ HTTP
def parse_multipart(body, content_type):
    """multipart/form-data -> ({name: text}, {name: (filename, bytes)})."""
    mb = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not mb or "multipart/form-data" not in content_type:
        raise ApiError(400, "Permintaan harus multipart/form-data.")
    fields, files = {}, {}
    for part in body.split(b"--" + mb.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        data = data[:-2] if data.endswith(b"\r\n") else data
        headers = head.decode("utf-8", "replace")
        name, fn = re.search(r'\bname="([^"]*)"', headers), re.search(r'filename="([^"]*)"', headers)
        if name and fn:
            files[name.group(1)] = (fn.group(1), data)
        elif name:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files

def image_ext(data):
    return ".jpg" if data[:3] == b"\xff\xd8\xff" else ".png" if data[:8] == b"\x89PNG\r\n\x1a\n" else None

def run_tesseract(path):
    """Digits read by tesseract as [(text, confidence 0..1)]; one text line first, then a block."""
    out = []
    for psm in ("7", "6"):
        try:
            p = subprocess.run(["tesseract", path, "stdout", "--psm", psm, "-c",
                                "tessedit_char_whitelist=0123456789.,", "tsv"], capture_output=True, text=True, timeout=30)
        except (OSError, subprocess.TimeoutExpired):
            return []
        for cols in (line.split("\t") for line in p.stdout.splitlines()[1:]):
            teks = cols[11].strip().replace(",", ".").strip(".") if len(cols) >= 12 and cols[0] == "5" else ""
            if re.fullmatch(r"\d+(\.\d+)?", teks):
                out.append((teks, max(0.0, float(cols[10])) / 100.0))
        if out:
            return out
    return out

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store: Store = None
    ocr_version = None

    def log_message(self, fmt, *args):
        print(f"[{now():%H:%M:%S}] {fmt % args}", flush=True)

    def send_bytes(self, status, data, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        if self.headers.get("Transfer-Encoding"):
            self.close_connection = True
            raise ApiError(411, "Kirim badan permintaan dengan Content-Length.")
        n = int(self.headers.get("Content-Length") or 0)
        if n > 25 * 1024 * 1024:
            self.close_connection = True
            raise ApiError(413, "Berkas terlalu besar (maks 25 MB).")
        return self.rfile.read(n) if n else b""

    def json_body(self):
        try:
            obj = json.loads(self.body or b"{}")
        except ValueError:
            raise ApiError(400, "Badan permintaan bukan JSON yang sah.")
        if not isinstance(obj, dict):
            raise ApiError(400, "Badan permintaan harus objek JSON.")
        return obj

    do_GET = lambda self: self.dispatch("GET")
    do_POST = lambda self: self.dispatch("POST")
    do_PATCH = lambda self: self.dispatch("PATCH")

    def dispatch(self, method):
        url = urlsplit(self.path)
        path, self.query = url.path.strip("/"), {k: v[-1] for k, v in parse_qs(url.query).items()}
        try:
            self.body = self.read_body()
            if method == "GET" and path.startswith("uploads/"):
                return self.serve_upload(path[8:])
            for meth, pattern, fn, auth in ROUTES:
                mt = re.fullmatch(pattern, path)
                if meth == method and mt:
                    if fn is Handler.h_read_number:  # runs tesseract; takes the lock itself
                        self.user = self.auth()
                        status, obj = fn(self)
                    else:
                        with self.store.lock:
                            self.user = self.auth() if auth else None
                            status, obj = fn(self, *mt.groups())
                    return self.send_bytes(status, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")
            raise ApiError(404, f"Alamat tidak dikenal: {method} /{path}")
        except ApiError as e:
            self.send_bytes(e.status, json.dumps({"error": e.message}).encode(), "application/json; charset=utf-8")
        except Exception as e:
            self.log_message("galat: %r", e)
            self.send_bytes(500, json.dumps({"error": f"Kesalahan server: {e}"}).encode(), "application/json; charset=utf-8")

    def auth(self):
        with self.store.lock:
            return self.store.authenticate(self.headers.get("Authorization"))

    def need(self, perm):
        if perm not in self.user["permissions"]:
            raise ApiError(403, f"Akun ini tidak punya izin {perm}.")

    def serve_upload(self, name):
        p = os.path.join(self.store.upload_dir, name)
        if not re.fullmatch(r"[A-Za-z0-9_-]+\.(jpg|png)", name) or not os.path.isfile(p):
            raise ApiError(404, "Foto tidak ditemukan.")
        with open(p, "rb") as f:
            self.send_bytes(200, f.read(), "image/jpeg" if name.endswith(".jpg") else "image/png")

    def visible_tf(self, tid):
        tf = self.store.find_tf(tid)
        if tf not in self.store.visible_tfs(self.user):
            raise ApiError(403, "Gardu ini di luar unit Anda.")
        return tf

    # --- auth
    def h_login(self):
        s, b = self.store, self.json_body()
        if not b.get("username") or not b.get("password"):
            raise ApiError(400, "Nama pengguna dan kata sandi wajib diisi.")
        u = s.user_by_name(str(b["username"]).strip())
        if not u or not secrets.compare_digest(u["password"].encode(), str(b["password"]).encode()):
            raise ApiError(401, "Nama pengguna atau kata sandi salah.")
        rt = secrets.token_urlsafe(32)
        s.refresh[rt] = {"user": u["id"], "device": b.get("device_id")}
        return 200, {"access_token": s.issue_access(u["id"], rt), "refresh_token": rt, "expires_in": s.token_ttl,
                     "user": {"id": u["id"], "username": u["username"], "name": u["name"], "role": u["role"],
                              "role_label": u.get("role_label"), "unit_id": u["unit_id"],
                              "unit_name": s.units.get(u["unit_id"], {}).get("name")},
                     "permissions": list(u["permissions"])}

    def h_refresh(self):
        rt = self.json_body().get("refresh_token") or ""
        if rt not in self.store.refresh:
            raise ApiError(401, "Sesi sudah berakhir; silakan masuk lagi.")
        return 200, {"access_token": self.store.issue_access(self.store.refresh[rt]["user"], rt),
                     "expires_in": self.store.token_ttl}

    def h_logout(self):
        rt = self.json_body().get("refresh_token") or ""
        known = self.store.refresh.pop(rt, None) is not None
        for tok in [t for t, e in self.store.access.items() if e["refresh"] == rt]:
            del self.store.access[tok]
        return 200, {"message": "Sesi ditutup." if known else "Sesi sudah tidak aktif."}

    # --- profile, units, notifications
    def h_me(self):
        s, u = self.store, self.user
        unit = s.units.get(u["unit_id"], {})
        return 200, {"id": u["id"], "username": u["username"], "name": u["name"], "nip": u.get("nip"), "role": u["role"],
                     "unit_id": u["unit_id"], "unit_name": unit.get("name"), "unit_type": unit.get("type"),
                     "unread_notifications": sum(n["user_id"] == u["id"] and not n["read_at"] for n in s.notifications),
                     "teams": [{"id": t["id"], "name": t["name"]} for t in s.teams if u["id"] in t["members"]]}

    def h_units(self):
        s = self.store
        return 200, [{"id": u["id"], "code": u["code"], "name": u["name"], "type": u["type"], "parent_id": u.get("parent_id"),
                      "parent_name": s.units.get(u.get("parent_id"), {}).get("name"),
                      "transformer_count": sum(t["unit_id"] in s.subtree(u["id"]) for t in s.tfs.values())}
                     for u in s.units.values()]

    def my_notifications(self):
        return [n for n in self.store.notifications if n["user_id"] == self.user["id"]]

    def h_notifications(self):
        return 200, [{k: v for k, v in n.items() if k != "user_id"}
                     for n in sorted(self.my_notifications(), key=lambda n: n["created_at"], reverse=True)]

    def h_read_one(self, nid):
        n = next((n for n in self.my_notifications() if n["id"] == nid), None)
        if not n:
            raise ApiError(404, "Pemberitahuan tidak ditemukan.")
        n["read_at"] = n["read_at"] or iso(now())
        return 200, {"id": n["id"], "read_at": n["read_at"]}

    def h_read_all(self):
        unread = [n for n in self.my_notifications() if not n["read_at"]]
        for n in unread:
            n["read_at"] = iso(now())
        return 200, {"updated": len(unread)}

    # --- transformers
    def h_transformers(self):
        q, qy = self.query.get("q", "").strip().lower(), self.query
        page = max(1, int(num(qy.get("page"), 1)))
        limit = max(1, min(1000, int(num(qy.get("limit", qy.get("size")), 100))))
        rows = [self.store.tf_view(t, now()) for t in self.store.visible_tfs(self.user)]
        if q:
            rows = [r for r in rows if any(q in (r[f] or "").lower() for f in ("code", "name", "address", "unit_name", "feeder_name"))]
        sort = qy.get("sort", "code")
        keys = {"name": lambda r: r["name"], "priority": lambda r: -(r["priority_score"] or 0),
                "loading": lambda r: -(r["last_loading_pct"] or -1), "unbalance": lambda r: -(r["last_unbalance_pct"] or -1),
                "last_measured": lambda r: r["last_measured_at"] or "", "capacity": lambda r: -r["capacity_kva"]}
        rows.sort(key=lambda r: r["code"])
        rows.sort(key=keys.get(sort.lstrip("-"), lambda r: r["code"]), reverse=sort.startswith("-"))
        return 200, {"data": rows[(page - 1) * limit: page * limit], "total": len(rows), "page": page, "limit": limit}

    def h_transformer(self, tid):
        return 200, self.store.tf_view(self.visible_tf(tid), now())

    def h_tf_measurements(self, tid):
        tf, limit = self.visible_tf(tid), max(1, int(num(self.query.get("limit"), 20)))
        ms = sorted((m for m in self.store.visible_measurements(self.user) if m["transformer_id"] == tf["id"]),
                    key=lambda m: m["measured_at"], reverse=True)
        return 200, [self.store.m_full(m) for m in ms[:limit]]

    def h_submit(self, tid):
        self.need("wo.execute")
        b = self.json_body()
        key = self.headers.get("Idempotency-Key") or b.get("idempotency_key")
        if not key or not b.get("idempotency_key"):
            raise ApiError(400, "Idempotency-Key dan idempotency_key wajib dikirim.")
        if key in self.store.idem_measure:
            return 200, self.store.submit(self.user, None, b, key, None)
        for k in ("v_r", "v_s", "v_t", "i_r", "i_s", "i_t", "i_n", "lat", "lng"):
            if b.get(k) is not None and (isinstance(b[k], bool) or not isinstance(b[k], (int, float))):
                raise ApiError(400, f"Field {k} harus berupa angka.")
        if b.get("measured_at") and not parse_time(b["measured_at"]):
            raise ApiError(400, "measured_at bukan waktu ISO-8601 yang sah.")
        device = self.headers.get("X-Device-Id") or b.get("device_id") or ""
        return 201, self.store.submit(self.user, self.visible_tf(tid), b, key, device)

    def h_photos(self, tid):
        tf, s = self.visible_tf(tid), self.store
        rows = sorted((p for p in s.photos if p["transformer_id"] == tf["id"]), key=lambda p: p["created_at"], reverse=True)
        return 200, [dict({k: p[k] for k in ("id", "file_path", "subject", "stage", "created_at", "wo_id")},
                          uploaded_by_name=s.users[p["user_id"]]["name"]) for p in rows]

    def h_upload(self, tid):
        self.need("wo.execute")
        s = self.store
        fields, files = parse_multipart(self.body, self.headers.get("Content-Type"))
        missing = [f for f in ("stage", "subject", "idempotency_key", "taken_at") if not fields.get(f)]
        if "photo" not in files or not files["photo"][1] or missing:
            raise ApiError(400, "Bagian wajib kosong: " + ", ".join((["photo"] if "photo" not in files else []) + missing))
        key, data = fields["idempotency_key"], files["photo"][1]
        if key in s.idem_photo:
            return 200, dict(s.idem_photo[key], is_duplicate=True,
                             message="Foto ini sudah diterima sebelumnya; tidak disimpan dua kali.")
        tf, warnings, ext = self.visible_tf(tid), [], image_ext(data)
        if not ext:
            warnings.append("Berkas bukan JPEG/PNG yang dikenali.")
        digest = hashlib.sha256(data).hexdigest()
        same = next((p for p in s.photos if p["sha256"] == digest), None)
        if same:
            warnings.append(f"Isi foto sama dengan foto {same['id']} yang pernah diunggah.")
        lat, lng = num(fields.get("lat"), None), num(fields.get("lng"), None)
        mid = fields.get("measurement_id")
        m = next((m for m in s.measurements if m["id"] == mid), None)
        if mid and not m:
            warnings.append("measurement_id tidak dikenal; foto disimpan tanpa pasangan pengukuran.")
        pid = s.next_id("FTO")
        name = pid + (ext or ".jpg")
        with open(os.path.join(s.upload_dir, name), "wb") as f:
            f.write(data)
        s.photos.append({"id": pid, "file_path": "uploads/" + name, "transformer_id": tf["id"], "user_id": self.user["id"],
                         "stage": fields["stage"], "subject": fields["subject"], "measurement_id": mid,
                         "field_slot": fields.get("field_slot"), "field_key": fields.get("field_key"), "lat": lat, "lng": lng,
                         "taken_at": fields["taken_at"], "created_at": iso(now()), "sha256": digest,
                         "device_id": self.headers.get("X-Device-Id"), "wo_id": m["wo_id"] if m else None})
        s.idem_photo[key] = {"id": pid, "file_path": "uploads/" + name, "is_duplicate": False,
                             "warning": " ".join(warnings) or None, "message": "Foto tersimpan."}
        return 201, s.idem_photo[key]

    def h_recommendation(self, tid):
        return 200, self.store.recommendation(self.visible_tf(tid))

    # --- measurements
    def h_measurements(self):
        s, qy = self.store, self.query
        ms = s.visible_measurements(self.user)
        if qy.get("officer_id"):
            if qy["officer_id"] != self.user["id"] and not REVIEW_PERMS & set(self.user["permissions"]):
                raise ApiError(403, "Hanya boleh melihat pengukuran sendiri.")
            ms = [m for m in ms if m["measured_by"] == qy["officer_id"]]
        if qy.get("status"):
            wanted = {x.strip() for x in qy["status"].split(",")}
            ms = [m for m in ms if m["validation_status"] in wanted]
        if qy.get("date_from"):
            df = parse_time(qy["date_from"])
            if not df:
                raise ApiError(400, "date_from bukan tanggal ISO-8601 yang sah.")
            ms = [m for m in ms if m["measured_at"] >= df]
        keyf = {"loading": lambda m: m["load"]["loading_pct"], "unbalance": lambda m: (m["unb"] or {}).get("unbalance_pct") or 0,
                "gardu": lambda m: s.tfs[m["transformer_id"]]["code"]}.get(qy.get("sort"), lambda m: m["measured_at"])
        ms = sorted(ms, key=keyf, reverse=qy.get("dir", "desc").lower() != "asc")
        limit, page = max(1, min(1000, int(num(qy.get("limit"), 100)))), max(1, int(num(qy.get("page"), 1)))
        return 200, {"data": [s.m_summary(m) for m in ms[(page - 1) * limit: page * limit]],
                     "total": len(ms), "page": page, "limit": limit}

    def visible_measurement(self, mid):
        m = self.store.measurement(mid)
        if m not in self.store.visible_measurements(self.user):
            raise ApiError(403, "Pengukuran ini di luar wewenang Anda.")
        return m

    def h_measurement(self, mid):
        return 200, self.store.m_detail(self.visible_measurement(mid))

    def h_stats(self):
        days = max(1, int(num(self.query.get("days"), 30)))
        ms = [m for m in self.store.visible_measurements(self.user) if m["measured_at"] >= now() - timedelta(days=days)]
        status, mutu = dict.fromkeys(STATUSES, 0), dict.fromkeys(("valid", "meragukan", "invalid"), 0)
        for m in ms:
            status[m["validation_status"]] += 1
            mutu[m["quality"]["status"]] += 1
        return 200, {"status": status, "mutu": mutu,
                     "total": {"pengukuran": len(ms), "gardu": len({m["transformer_id"] for m in ms}),
                               "petugas": len({m["measured_by"] for m in ms}), "hari": days}}

    def h_validate(self, mid):
        self.need("measurement.validate")
        b = self.json_body()
        keputusan, catatan = b.get("keputusan"), str(b.get("catatan") or "").strip()
        if keputusan not in ("divalidasi", "ditolak", "perlu_tinjau"):
            raise ApiError(400, "keputusan harus 'divalidasi', 'ditolak' atau 'perlu_tinjau'.")
        m = self.visible_measurement(mid)
        if m["measured_by"] == self.user["id"]:
            raise ApiError(403, "Tidak boleh memvalidasi pengukuran sendiri.")
        if not catatan and (keputusan == "ditolak" or m["flags"]):  # TinjauTim.catatanWajib
            raise ApiError(400, "Catatan wajib diisi saat menolak atau bila pengukuran bertanda mutu.")
        self.store.decide(self.user, m, keputusan, catatan)
        return 200, {"id": m["id"], "validation_status": keputusan, "message": "Keputusan tersimpan."}

    def h_validate_bulk(self):
        """Accepts only waiting, unflagged measurements of other officers (TinjauTim.calonTerimaMassal)."""
        self.need("measurement.validate")
        b = self.json_body()
        if not isinstance(b.get("ids"), list) or "catatan" not in b:
            raise ApiError(400, "Field ids (daftar) dan catatan wajib ada.")
        vis, ok, skipped = {m["id"]: m for m in self.store.visible_measurements(self.user)}, 0, 0
        for mid in dict.fromkeys(b["ids"]):
            m = vis.get(mid)
            if not m or m["validation_status"] != "menunggu" or m["flags"] or m["measured_by"] == self.user["id"]:
                skipped += 1
                continue
            self.store.decide(self.user, m, "divalidasi", str(b["catatan"] or "").strip())
            ok += 1
        return 200, {"divalidasi": ok, "dilewati": skipped}

    # --- dashboards
    def h_dash_transformers(self):
        rows = [self.store.tf_view(t, now()) for t in self.store.visible_tfs(self.user)]
        lp = [r["last_loading_pct"] for r in rows if r["last_loading_pct"] is not None]
        up = [r["last_unbalance_pct"] for r in rows if r["last_unbalance_pct"] is not None]
        load_b = dict.fromkeys(("belum diukur", "di bawah 30%", "30-80%", "80-100%", "di atas 100%"), 0)
        unb_b = dict.fromkeys(("normal", "perlu perhatian", "kritis"), 0)
        for r in rows:
            load_b[loading_bucket(r["last_loading_pct"])] += 1
        for p in up:
            unb_b[unbalance_bucket(p)] += 1
        avg = lambda xs: rnd(sum(xs) / len(xs), 2) if xs else 0.0
        return 200, {"summary": {"total": len(rows), "avg_unbalance": avg(up), "avg_loading": avg(lp),
                                 "total_capacity_kva": float(sum(r["capacity_kva"] for r in rows)),
                                 "total_customers": sum(r["customer_count"] for r in rows)},
                     "loading_distribution": [{"bucket": k, "total": v} for k, v in load_b.items()],
                     "unbalance_distribution": [{"bucket": k, "total": v} for k, v in unb_b.items()]}

    def scope(self):
        s, t_now = self.store, now()
        tfs = s.visible_tfs(self.user)
        tids = {t["id"] for t in tfs}
        return (t_now, [s.tf_view(t, t_now) for t in tfs], [m for m in s.measurements if m["transformer_id"] in tids],
                [w for w in s.work_orders if w["transformer_id"] in tids], tids)

    def h_dash_operational(self):
        t_now, rows, _, wos, _ = self.scope()
        ms = self.store.visible_measurements(self.user)
        return 200, {"summary": {
            "today": sum(m["measured_at"].date() == t_now.date() for m in ms),
            "overdue": sum(w["status"] != "selesai" and w["due_at"] < t_now for w in wos),
            "awaiting_verification": sum(m["validation_status"] in ("menunggu", "perlu_tinjau") for m in ms),
            "rejected": sum(m["validation_status"] == "ditolak" for m in ms),
            "in_progress": sum(w["status"] == "dikerjakan" for w in wos),
            "high_risk": sum((r["last_loading_pct"] or 0) >= 100 or (r["last_unbalance_pct"] or 0) >= 25 for r in rows),
            "invalid_quality": sum(m["quality"]["status"] == "invalid" for m in ms)}}

    def h_dash_executive(self):
        if not {"wo.approve", "reports.read"} & set(self.user["permissions"]):
            raise ApiError(403, "Dasbor eksekutif butuh izin wo.approve atau reports.read.")
        t_now, rows, ms, wos, tids = self.scope()
        latest, latest_ok = {}, {}
        for m in sorted(ms, key=lambda m: m["measured_at"]):
            latest[m["transformer_id"]] = m
            if m["validation_status"] == "divalidasi":
                latest_ok[m["transformer_id"]] = m
        kwh = lambda m: (m["loss_kw"] or 0) * JAM_PER_BULAN  # neutral loss that balancing would save
        his = [r["health_index"] for r in rows if r["health_index"] is not None]
        groups = {(c["transformer_id"], c.get("pole_code")) for c in self.store.customers if c["transformer_id"] in tids}
        months = [f"{(t_now.year * 12 + t_now.month - 1 - k) // 12:04d}-{(t_now.month - 1 - k) % 12 + 1:02d}" for k in range(5, -1, -1)]
        per_month = {k: [m for m in ms if f"{m['measured_at']:%Y-%m}" == k] for k in months}
        est, val = sum(map(kwh, latest.values())), sum(map(kwh, latest_ok.values()))
        cnt = lambda pred: sum(1 for r in rows if pred(r))
        return 200, {
            "target": {k: None if v is None else float(v) for k, v in self.store.targets.items()},
            "transformers": {
                "total": len(rows), "normal": cnt(lambda r: r["status"] == "NORMAL"),
                "balanced": cnt(lambda r: r["kondisi_se"] == "Baik"), "se_kurang": cnt(lambda r: r["kondisi_se"] == "Kurang"),
                "se_buruk": cnt(lambda r: r["kondisi_se"] == "Buruk"), "hi_avg": rnd(sum(his) / len(his)) if his else None,
                "overload": cnt(lambda r: r["status"] == "OVERLOAD"), "never_measured": cnt(lambda r: not r["last_measured_at"]),
                "need_remeasure": cnt(lambda r: "perlu ukur ulang" in r["dimensi_masalah"]
                                      or latest.get(r["id"], {}).get("validation_status") == "ditolak")},
            "work_orders": {"total": len(wos), "completed": sum(w["status"] == "selesai" for w in wos),
                            "overdue": sum(w["status"] != "selesai" and w["due_at"] < t_now for w in wos),
                            "customers_impacted": sum(w.get("customers_impacted", 0) for w in wos if w["status"] != "selesai")},
            "sr_groups": {"total": len(groups), "selesai": sum(g[0] in latest_ok for g in groups)},
            "impact": {"estimated_kwh_month": rnd(est), "estimated_rupiah_month": rnd(est * TARIF_RP_KWH, 0),
                       "validated_kwh_month": rnd(val), "validated_rupiah_month": rnd(val * TARIF_RP_KWH, 0),
                       "validated_count": len(latest_ok), "analysed_count": len(latest)},
            "monthly": [{"month": k, "completed": len(v), "est_kwh": rnd(sum(map(kwh, v))),
                         "validated_kwh": rnd(sum(kwh(m) for m in v if m["validation_status"] == "divalidasi"))}
                        for k, v in per_month.items()],
            "top_priority": [{k: r[k] for k in ("id", "code", "name", "unit_name", "condition_status", "kondisi_se",
                                                "priority_score", "last_loading_pct", "last_unbalance_pct", "customer_count")}
                             for r in sorted(rows, key=lambda r: (-(r["priority_score"] or 0), r["code"]))[:5]]}

    # --- read-number
    def h_capability(self):
        ok = Handler.ocr_version is not None
        return 200, {"aktif": ok, "mesin": "tesseract" if ok else "lokal", "penyedia": "tesseract" if ok else "",
                     "penyedia_siap": ["tesseract"] if ok else [], "simpan_foto": True, "rentang": RENTANG,
                     "keterangan": f"Pembaca angka server: {Handler.ocr_version}." if ok
                     else "tesseract tidak terpasang di server; isi angka secara manual.",
                     "mode_isi": "manual", "luring_boleh_ketik": True, "harmonic_input": "mati",
                     "geofence_aktif": False, "geofence_meter": 10.0}

    def h_read_number(self):
        self.need("wo.execute")
        if Handler.ocr_version is None:
            raise ApiError(503, "Pembaca angka tidak tersedia di server (tesseract tidak terpasang).")
        fields, files = parse_multipart(self.body, self.headers.get("Content-Type"))
        if "photo" not in files or not files["photo"][1] or not fields.get("field_key") or not fields.get("label"):
            raise ApiError(400, "Bagian photo, field_key dan label wajib diisi.")
        data = files["photo"][1]
        with self.store.lock:
            rid = self.store.next_id("BCA")
        path = os.path.join(self.store.upload_dir, rid + (image_ext(data) or ".jpg"))
        with open(path, "wb") as f:
            f.write(data)
        t0 = time.monotonic()
        found = run_tesseract(path)
        latency = int((time.monotonic() - t0) * 1000)
        lo, hi = num(fields.get("min"), None), num(fields.get("maks"), None)
        in_range = lambda x: (lo is None or float(x) >= lo) and (hi is None or float(x) <= hi)
        angka, seen = [], set()
        for teks, skor in sorted(found, key=lambda x: (not in_range(x[0]), -x[1])):  # in range first, then confidence
            if teks not in seen:
                seen.add(teks)
                angka.append({"teks": teks, "skor": round(skor, 3)})
        with self.store.lock:
            tid = fields.get("transformer_id")
            tf = next((t for t in self.store.tfs.values() if tid in (t["id"], t["code"])), None)
            self.store.reads[rid] = {
                "id": rid, "user_id": self.user["id"], "transformer_id": tf["id"] if tf else tid,
                "field_key": fields["field_key"], "field_slot": fields.get("field_slot"), "label": fields["label"],
                "satuan": fields.get("satuan"), "min": lo, "maks": hi, "device": fields.get("device"), "file": path,
                "typed_value": num(fields.get("typed_value"), None), "created": now(), "measurement_id": None,
                "chosen_value": float(angka[0]["teks"]) if angka else None, "corrected_value": None, "source": None,
                "anomaly": None if angka else "mesin tidak membaca angka"}
        return 200, {"id": rid, "mesin": "tesseract", "model": Handler.ocr_version, "angka": angka, "latensi_ms": latency}

    def h_read_outcome(self, rid):
        b = self.json_body()
        nilai = b.get("nilai")
        if not isinstance(b.get("sumber"), str) or not b["sumber"]:
            raise ApiError(400, "Field sumber wajib diisi.")
        if nilai is not None and (isinstance(nilai, bool) or not isinstance(nilai, (int, float))):
            raise ApiError(400, "Field nilai harus angka atau null.")
        r = self.store.reads.get(rid)
        if not r or r["user_id"] != self.user["id"]:
            raise ApiError(404, "Pembacaan tidak ditemukan.")
        r.update(source=b["sumber"], corrected_value=nilai)
        notes = [text for cond, text in (
            (b["sumber"] == "koreksi" or None not in (nilai, r["chosen_value"]) and nilai != r["chosen_value"],
             f"dikoreksi petugas (mesin {r['chosen_value']}, akhir {nilai})"),
            (r["chosen_value"] is None, "mesin tidak membaca angka"),
            (nilai is not None and not (r["min"] if r["min"] is not None else -math.inf) <= nilai <= (r["maks"] if r["maks"] is not None else math.inf),
             "di luar rentang wajar")) if cond]
        r["anomaly"] = "; ".join(notes) or None
        return 200, {"id": rid, "anomaly": r["anomaly"]}

ROUTES = [  # (method, path regex, handler, needs access token); first match wins
    ("POST", r"api/auth/login", Handler.h_login, False),
    ("POST", r"api/auth/refresh", Handler.h_refresh, False),
    ("POST", r"api/auth/logout", Handler.h_logout, False),
    ("GET", r"api/me", Handler.h_me, True),
    ("GET", r"api/units", Handler.h_units, True),
    ("GET", r"api/me/notifications", Handler.h_notifications, True),
    ("POST", r"api/me/notifications/read-all", Handler.h_read_all, True),
    ("POST", r"api/me/notifications/([^/]+)/read", Handler.h_read_one, True),
    ("GET", r"api/dashboard/executive", Handler.h_dash_executive, True),
    ("GET", r"api/dashboard/operational", Handler.h_dash_operational, True),
    ("GET", r"api/dashboard/transformers", Handler.h_dash_transformers, True),
    ("GET", r"api/transformers", Handler.h_transformers, True),
    ("GET", r"api/transformers/([^/]+)", Handler.h_transformer, True),
    ("GET", r"api/transformers/([^/]+)/measurements", Handler.h_tf_measurements, True),
    ("POST", r"api/transformers/([^/]+)/measurements", Handler.h_submit, True),
    ("GET", r"api/transformers/([^/]+)/photos", Handler.h_photos, True),
    ("POST", r"api/transformers/([^/]+)/photos", Handler.h_upload, True),
    ("GET", r"api/transformers/([^/]+)/recommendation", Handler.h_recommendation, True),
    ("GET", r"api/measurements", Handler.h_measurements, True),
    ("GET", r"api/measurements/stats", Handler.h_stats, True),
    ("POST", r"api/measurements/validate-bulk", Handler.h_validate_bulk, True),
    ("GET", r"api/measurements/([^/]+)", Handler.h_measurement, True),
    ("POST", r"api/measurements/([^/]+)/validate", Handler.h_validate, True),
    ("GET", r"api/read-number/capability", Handler.h_capability, True),
    ("POST", r"api/read-number", Handler.h_read_number, True),
    ("PATCH", r"api/read-number/([^/]+)", Handler.h_read_outcome, True),
]

def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in EMS backend for the gardu app (listens on 127.0.0.1 only).")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--token-ttl", type=int, default=300, help="access token lifetime in seconds (default 300)")
    ap.add_argument("--seed", default=os.path.join(here, "seed.json"))
    ap.add_argument("--upload-dir", help="where uploaded photos go (default: a new temp dir)")
    args = ap.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        seed = json.load(f)
    upload_dir = args.upload_dir or tempfile.mkdtemp(prefix="ems-stub-uploads-")
    os.makedirs(upload_dir, exist_ok=True)
    if shutil.which("tesseract"):
        v = subprocess.run(["tesseract", "--version"], capture_output=True, text=True, timeout=10)
        Handler.ocr_version = ((v.stdout or v.stderr).strip().splitlines() or ["tesseract"])[0]
    Handler.store = Store(seed, upload_dir, args.token_ttl)
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.daemon_threads = True
    print(f"EMS stand-in on http://127.0.0.1:{args.port}/  token-ttl={args.token_ttl}s  uploads={upload_dir}  "
          f"ocr={Handler.ocr_version or 'tidak ada'}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()

if __name__ == "__main__":
    main()
