#!/usr/bin/env python3
"""Local stand-in, for tests and tries, of what the TelvoVio app talks to: Octopus Energy's GraphQL
API (POST .../v1/graphql/) and REST API (GET .../v1/products/{p}/{electricity|gas}-tariffs/{t}/
{standard-unit-rates|standing-charges}/), the user's relay (GET /api/live, /api/insights) and the
releases feed (GET /releases/latest).

  python3 stubs/standin.py PORT DATAFILE      (PORT 0 picks a free port; serves 127.0.0.1 only)

Nothing is canned: answers come from DATAFILE (see home.json) and the real clock. The home repeats
one half-hourly profile daily (slot of day in the data's time zone), so tests can recompute any
figure. Rates are pence inc VAT; a unitRates entry runs from its local "HH:MM" to the next one (one
entry = flat). EXPORT devices use nothing. Slots align to epoch half-hours (zone offsets must too).
An optional top-level "miniReportedAt" (ISO date-time) is when the Home Mini last reported: the live
answers (the relay's /api/live, live telemetry) then give that time, its demand and the meter so far.
"""
import base64, json, math, re, secrets, sys, threading, time
from datetime import date, datetime, timedelta, timezone
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlencode, urlsplit
from zoneinfo import ZoneInfo

SLOT, DAY = 1800, timedelta(days=1)
LONG_MAX = 2**63 - 1           # the app's "open end" of a rate
TOKEN_LIFE = 3600              # Kraken tokens last an hour (the app reuses one for 50 minutes)
GAS_ON_WH = 100                # a slot at or above this is part of a gas run (as in the app)


def fail(msg): raise ValueError(msg)
def points(acc, fuel):
    """An account's meter points of one fuel; gas may be one object, or absent (no gas)."""
    v = acc.get(fuel) or []
    return v if isinstance(v, list) else [v]
def import_point(acc): return next((p for p in points(acc, "electricity") if p.get("direction") != "EXPORT"), None)
def rate_at(rates, t): return max(((a, p) for a, b, p in rates if a <= t < (b or LONG_MAX)), default=(0, None))[1]
def utc(t): return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class Home:
    """The data file and what follows from it. Times are epoch seconds."""

    def __init__(self, d):
        self.d, self.key, self.tz, self.tariffs = d, d["apiKey"], ZoneInfo(d["timezone"]), d["tariffs"]
        self.profile = {"electricity": d["profile"]["electricity"], "gas": d["profile"].get("gas") or [0] * 48,
                        "export": [0] * 48}
        for k, v in self.profile.items():
            len(v) == 48 or fail(f"profile.{k} needs 48 values")
        self.devices, self.products, self.tariff_start = {}, set(), {}
        for acc in d["accounts"]:
            for fuel in ("electricity", "gas"):
                for mp in points(acc, fuel):
                    self.devices[mp["deviceId"]] = "export" if mp.get("direction") == "EXPORT" else fuel
                    for a in mp["agreements"]:
                        code = a["tariffCode"]
                        code in self.tariffs or fail(f"tariff {code} is not in tariffs")
                        # A tariff's rates start with the first agreement on it.
                        self.tariff_start[code] = min(self.ts(a["validFrom"]), self.tariff_start.get(code, 1 << 62))
                        self.products.add((fuel, a["productCode"], code))
        op = d["meterOpening"]
        self.opening = self.ts(op["at"])
        self.opening_wh = {"electricity": op["electricityWh"], "gas": op.get("gasWh", 0), "export": 0}

    def local(self, t): return datetime.fromtimestamp(t, self.tz)
    def iso(self, t): return self.local(t).isoformat(timespec="seconds")
    def at(self, d, mins): return int(datetime(d.year, d.month, d.day, mins // 60, mins % 60, tzinfo=self.tz).timestamp())
    def midnight(self, d): return self.at(d, 0)

    def ts(self, s):
        """A date (local midnight) or ISO date-time (local when it has no offset) -> epoch seconds."""
        if len(s) == 10:
            return self.midnight(date.fromisoformat(s))
        dt = datetime.fromisoformat(s)
        return int((dt if dt.tzinfo else dt.replace(tzinfo=self.tz)).timestamp())

    def reported(self, now):
        """When the live reading was taken: now, or the Home Mini's last report if earlier."""
        return min(now, self.ts(self.d["miniReportedAt"])) if self.d.get("miniReportedAt") else now

    def wh(self, kind, s):
        l = self.local(s)
        return self.profile[kind][l.hour * 2 + l.minute // 30]

    def slots(self, kind, t0, t1, now):
        """(start, Wh) of the slots with t0 <= start < t1 that have ended by now."""
        stop = min(math.ceil(t1 / SLOT), math.floor(now / SLOT)) * SLOT   # start < t1 and start + SLOT <= now
        return [(s, self.wh(kind, s)) for s in range(math.ceil(t0 / SLOT) * SLOT, stop, SLOT)]

    @lru_cache(maxsize=4096)
    def day_total(self, kind, d):  # real slots, so a clock-change day has 46 or 50
        return sum(self.wh(kind, s) for s in range(self.midnight(d), self.midnight(d + DAY), SLOT))

    def energy(self, kind, t0, t1):
        """Wh used in [t0, t1), part slots pro rata. Whole days come from a cache: the meter reading
        adds up months since the opening."""
        total, t = 0.0, t0
        while t < t1:
            d = self.local(t).date()
            d1 = self.midnight(d + DAY)
            if t == self.midnight(d) and d1 <= t1:
                total, t = total + self.day_total(kind, d), d1
                continue
            s = math.floor(t / SLOT) * SLOT
            e = min(s + SLOT, t1)
            total, t = total + self.wh(kind, s) * (e - t) / SLOT, e
        return total

    def meter(self, kind, t): return self.opening_wh[kind] + self.energy(kind, self.opening, t)

    def current(self, mp, t):
        """The agreement in force at t (latest start wins), or None."""
        end = lambda a: self.ts(a["validTo"]) if a.get("validTo") else 1 << 62
        on = [a for a in mp["agreements"] if self.ts(a["validFrom"]) <= t < end(a)]
        return max(on, key=lambda a: self.ts(a["validFrom"]), default=None)

    def rates(self, code, what, t0, t1):
        """(from, to or None, pence) periods of a tariff overlapping [t0, t1); what = unit|standing."""
        tar, start = self.tariffs[code], self.tariff_start[code]
        table = tar["unitRates"] if what == "unit" else {"00:00": tar["standingCharge"]}
        if len(table) == 1:                         # flat: one open-ended entry from the tariff's start
            return [(start, None, next(iter(table.values())))] if start < t1 else []
        starts = sorted((int(hm[:2]) * 60 + int(hm[3:]), p) for hm, p in table.items())
        out, d = [], self.local(max(t0, start)).date() - DAY   # a day early: its last period may wrap in
        while self.midnight(d) < t1:
            for i, (m, p) in enumerate(starts):
                m2 = starts[(i + 1) % len(starts)][0]
                a, b = max(self.at(d, m), start), self.at(d + DAY if m2 <= m else d, m2)
                if a < b and a < t1 and b > t0:
                    out.append((a, b, p))
            d += DAY
        return out


# ---------------- GraphQL: a small real parser and executor for the subset the app sends ----------------

class GQLError(Exception):
    """A field failed: it is null and the error listed (HTTP 200), as with the real API."""
    def __init__(self, msg, code=None): super().__init__(msg); self.code = code
class Invalid(GQLError): """The document itself is wrong: the whole request fails (HTTP 400)."""
class Enum(str): """An unquoted value like HALF_HOURLY; the real API rejects it quoted, so keep it apart."""
class F:
    """A field with arguments, or a costly one: resolved only when selected."""
    def __init__(self, fn, *args): self.fn, self.args = fn, args
class Field:
    def __init__(self, alias, name, args, sels): self.key, self.name, self.args, self.sels = alias or name, name, args, sels
class Frag:
    def __init__(self, on, sels): self.on, self.sels = on, sels
def O(typename, **fields): return {"__typename": typename, **fields}   # a schema object
def bad(msg): raise Invalid(msg)
def field_error(msg): raise GQLError(msg)

NAME = re.compile(r"[_A-Za-z]\w*")
TOKEN = re.compile(r'[\s,\ufeff]+|#[^\n]*'         # ignored: white space, commas, comments
                   r'|(\.\.\.|[{}()\[\]:!$=@]|"(?:[^"\\\n]|\\.)*"|-?\d+(?:\.\d+)?(?:[eE][+-]?\d+)?|[_A-Za-z]\w*)')
# Type names (for fragments and __typename), after the real schema as far as known. A fragment on
# an unknown type is an error, so a typo in the app's `... on TariffType` would show.
TYPES = set("""Query Mutation ObtainJSONWebToken AccountUserType AccountType PropertyType ElectricityAgreementType
  GasAgreementType ElectricityMeterPointType GasMeterPointType ElectricityMeterType GasMeterType SmartMeterDeviceType
  TariffType StandardTariff DayNightTariff ThreeRateTariff GasTariffType SmartMeterTelemetryType""".split())


class Parser:
    def __init__(self, text):
        self.toks, self.i, pos = [], 0, 0
        while pos < len(text):
            m = TOKEN.match(text, pos) or bad(f"Syntax Error: unexpected character {text[pos]!r} at {pos}")
            m.group(1) and self.toks.append(m.group(1))
            pos = m.end()

    def peek(self): return self.toks[self.i] if self.i < len(self.toks) else None

    def take(self, want=None):
        t = self.peek()
        if t is None or (want and t != want):
            bad(f"Syntax Error: expected {want or 'more'}, found {t or 'end of document'}")
        self.i += 1
        return t

    def name(self):
        t = self.take()
        return t if NAME.fullmatch(t) else bad(f"Syntax Error: expected a name, found {t}")

    def document(self):
        op = self.take() if self.peek() in ("query", "mutation") else "query"
        self.peek() in ("{", "(", None) or self.name()             # operation name, unused
        self.peek() == "(" and bad("variables are not supported by this stand-in")
        sels = self.selections()
        self.peek() is None or bad("only one operation is supported (no fragment definitions)")
        return op, sels

    def selections(self):
        self.take("{")
        out = []
        while self.peek() != "}":
            if self.peek() == "...":                # inline fragment
                self.take()
                self.take() == "on" or bad("only inline fragments (... on Type) are supported")
                out.append(Frag(self.name(), self.selections()))
                continue
            name, alias, args = self.name(), None, {}
            if self.peek() == ":":
                self.take(); alias, name = name, self.name()
            if self.peek() == "(":
                self.take()
                while self.peek() != ")":
                    k = self.name(); self.take(":"); args[k] = self.value()
                self.take(")")
            out.append(Field(alias, name, args, self.selections() if self.peek() == "{" else None))
        self.take("}")
        return out or bad("Syntax Error: empty selection set")

    def value(self):
        t = self.take()
        if t[0] == '"': return json.loads(t)
        if t in "{[":
            end, obj = "}]"["{[".index(t)], {} if t == "{" else []
            while self.peek() != end:
                if t == "{":
                    k = self.name(); self.take(":"); obj[k] = self.value()
                else:
                    obj.append(self.value())
            self.take(end)
            return obj
        if t in ("true", "false", "null"): return {"true": True, "false": False}.get(t)
        if t[0] in "-0123456789": return float(t) if re.search(r"[.eE]", t) else int(t)
        return Enum(t) if NAME.fullmatch(t) else bad(f"Syntax Error: unexpected {t}")


def expand(sels, obj):
    """A selection set's fields, with the inline fragments that apply to obj's type merged in."""
    for s in sels:
        if isinstance(s, Frag):
            s.on in TYPES or bad(f"Unknown type '{s.on}'.")
            if s.on == obj["__typename"] or s.on in obj.get("__implements", ()):
                yield from expand(s.sels, obj)
        else:
            yield s


def resolve(obj, sel):
    t = obj["__typename"]
    v = t if sel.name == "__typename" else obj.get(sel.name, KeyError)
    v is KeyError and bad(f"Cannot query field '{sel.name}' on type '{t}'.")
    for k in sel.args:
        k in getattr(v, "args", ()) or bad(f"Unknown argument '{k}' on field '{t}.{sel.name}'.")
    return complete(v.fn(**sel.args) if isinstance(v, F) else v, sel)


def complete(v, sel):
    if isinstance(v, list): return [complete(x, sel) for x in v]
    if isinstance(v, dict):
        sel.sels or bad(f"Field '{sel.name}' of type '{v['__typename']}' must have a selection of subfields.")
        return {s.key: resolve(v, s) for s in expand(sel.sels, v)}
    v is None or not sel.sels or bad(f"Field '{sel.name}' must not have a selection since it has no subfields.")
    return v


# ---------------- the Octopus schema, as objects built from the data ----------------

TOKENS, TOKENS_LOCK = {}, threading.Lock()


def issue_token(home, input):
    if not isinstance(input, dict) or input.get("APIKey") != home.key:
        raise GQLError("Invalid API key", "KT-CT-1111")
    tok = secrets.token_urlsafe(24)
    with TOKENS_LOCK:
        TOKENS[tok] = time.time() + TOKEN_LIFE
    return O("ObtainJSONWebToken", token=tok)


def token_ok(tok):
    with TOKENS_LOCK:
        return TOKENS.get(tok, 0) > time.time()


def agreement_objs(home, fuel, mp, active, now):
    """active: only the agreement in force now (the app's active:true / includeInactive:false)."""
    out = []
    for a in mp["agreements"]:
        if active and a is not home.current(mp, now):
            continue
        tar = home.tariffs[a["tariffCode"]]
        kind = ("GasTariffType" if fuel == "gas" else
                ("StandardTariff", "DayNightTariff", "ThreeRateTariff")[min(len(tar["unitRates"]), 3) - 1])
        tariff = O(kind, __implements=("TariffType",), productCode=a["productCode"], tariffCode=a["tariffCode"],
                   standingCharge=tar["standingCharge"])
        out.append(O("GasAgreementType" if fuel == "gas" else "ElectricityAgreementType",
                     validFrom=home.iso(home.ts(a["validFrom"])),
                     validTo=home.iso(home.ts(a["validTo"])) if a.get("validTo") else None,
                     tariff=tariff, meterPoint=point_obj(home, fuel, mp, now)))
    return out


def point_obj(home, fuel, mp, now):
    dev = O("SmartMeterDeviceType", deviceId=mp["deviceId"])
    if fuel == "gas":
        meter, obj = O("GasMeterType", smartGasMeter=dev), O("GasMeterPointType", mprn=mp["mprn"])
    else:
        # An EXPORT point answers smartImportElectricityMeter too, so an app that forgot to skip
        # export points would pick the export device (which reports zero use).
        meter = O("ElectricityMeterType", smartImportElectricityMeter=dev)
        obj = O("ElectricityMeterPointType", mpan=mp["mpan"], direction=mp.get("direction", "IMPORT"))
    obj["meters"] = F(lambda includeInactive=False: [meter], "includeInactive")
    obj["agreements"] = F(lambda includeInactive=False: agreement_objs(home, fuel, mp, not includeInactive, now),
                          "includeInactive")
    return obj


def account_obj(home, acc, now):
    def agreements(fuel):
        return F(lambda active=None: [x for mp in points(acc, fuel) for x in agreement_objs(home, fuel, mp, active, now)],
                 "active")
    return O("AccountType", number=acc["number"], properties=[O("PropertyType", postcode=acc.get("postcode"))],
             electricityAgreements=agreements("electricity"), gasAgreements=agreements("gas"))


def telemetry(home, now, deviceId=None, grouping=None, start=None, end=None):
    kind = home.devices.get(deviceId) or field_error(f"Device not found: {deviceId}")
    entry = lambda t, delta, demand, upto: O("SmartMeterTelemetryType", readAt=home.iso(int(t)), consumptionDelta=delta,
                                             demand=demand, consumption=F(lambda: round(home.meter(kind, upto), 1)))
    if grouping is None:                            # live: the last report, its slot's rate, the meter then
        t = home.reported(now)
        demand = None if kind == "gas" else float(home.wh(kind, math.floor(t / SLOT) * SLOT) * 2)
        return [entry(t, None, demand, t)]
    isinstance(grouping, Enum) or bad("Argument 'grouping' takes an enum value such as HALF_HOURLY, not a string")
    grouping == "HALF_HOURLY" or field_error(f"grouping {grouping} is not supported by this stand-in")
    try:
        t0, t1 = home.ts(start), home.ts(end)
    except (TypeError, ValueError):
        field_error(f"start and end must be ISO date-times, got {start!r} and {end!r}")
    min(t1, now) - t0 <= 400 * 86400 or field_error("range too long")
    return [entry(s, float(wh), None, s + SLOT) for s, wh in home.slots(kind, t0, t1, now)]


def execute(home, text, authed, now):
    op, sels = Parser(text).document()
    if op == "mutation":
        root = O("Mutation", obtainKrakenToken=F(lambda input=None: issue_token(home, input), "input"))
    else:
        def account(accountNumber=None):
            acc = next((a for a in home.d["accounts"] if a["number"] == accountNumber), None)
            return account_obj(home, acc, now) if acc else field_error(f"Account not found: {accountNumber}")
        root = O("Query", viewer=O("AccountUserType", accounts=[account_obj(home, a, now) for a in home.d["accounts"]]),
                 account=F(account, "accountNumber"),
                 smartMeterTelemetry=F(lambda **kw: telemetry(home, now, **kw), "deviceId", "grouping", "start", "end"))
    data, errors = {}, []
    for sel in expand(sels, root):
        try:
            sel.name in root or sel.name == "__typename" or bad(f"Cannot query field '{sel.name}' on type '{op.title()}'.")
            if op == "query" and sel.name != "__typename" and not authed:
                raise GQLError("Invalid or missing token in the Authorization header", "KT-CT-1124")
            data[sel.key] = resolve(root, sel)
        except Invalid:
            raise
        except GQLError as e:                       # the field is null, the rest still answers
            data[sel.key] = None
            errors.append({"message": str(e), "path": [sel.key], **({"extensions": {"errorCode": e.code}} if e.code else {})})
    return data, errors


# ---------------- the relay (first account) ----------------

def relay_live(home, now):
    acc = home.d["accounts"][0]
    mid, cur, t = home.midnight(home.local(now).date()), math.floor(now / SLOT) * SLOT, home.reported(now)
    out = {"ok": True, "demandW": home.wh("electricity", math.floor(t / SLOT) * SLOT) * 2,
           "todayKwh": round(home.energy("electricity", mid, t) / 1000, 4), "readAt": home.iso(int(t)),
           "hasGas": bool(points(acc, "gas")),
           "gasKwh": None, "gasAt": None, "gasKw": None, "gasRunMinutes": 0, "gasRunSince": None}
    if out["hasGas"]:
        today = home.slots("gas", mid, now, now)
        used = [s for s, wh in today if wh > 0]
        last, run = cur - SLOT, 0                   # the last ended slot (maybe yesterday's); trailing run
        while run < 7 * 48 and home.wh("gas", last - run * SLOT) >= GAS_ON_WH:
            run += 1
        out.update(gasKwh=round(sum(wh for _, wh in today) / 1000, 4), gasAt=home.iso(used[-1]) if used else None,
                   gasKw=home.wh("gas", last) / 500, gasRunMinutes=run * 30,
                   gasRunSince=home.iso(last - (run - 1) * SLOT) if run else None)
    return out


def relay_insights(home, now):
    acc = home.d["accounts"][0]
    ep, gp = import_point(acc), (points(acc, "gas") or [None])[0]
    today = home.local(now).date()
    w0, w1, mid = home.midnight(today - 7 * DAY), home.midnight(today + 2 * DAY), home.midnight(today)

    def rate_rows(agr, what):
        rows = sorted(home.rates(agr["tariffCode"], what, w0, w1)) if agr else []
        return [[a * 1000, b * 1000 if b else LONG_MAX, p] for a, b, p in rows]

    def cost(mp, slots, d0, d1):
        """Pounds for a day: each used slot at its unit rate, plus the standing charge at midday."""
        agr = home.current(mp, d0 + 12 * 3600)
        if not agr or not slots: return None
        unit, pence = home.rates(agr["tariffCode"], "unit", d0, d1), 0.0
        for s, wh in slots:
            if wh > 0:
                p = rate_at(unit, s)
                if p is None: return None
                pence += wh / 1000 * p
        standing = rate_at(home.rates(agr["tariffCode"], "standing", d0, d1), d0 + 12 * 3600) or 0
        return round((pence + standing) / 100, 4)

    history = []
    for k in range(7, 0, -1):                       # oldest first, like the app's own history store
        d0, d1 = home.midnight(today - k * DAY), home.midnight(today - (k - 1) * DAY)
        es = home.slots("electricity", d0, d1, now)
        used = [wh for _, wh in es if wh > 0]
        day = {"date": str(today - k * DAY), "elecKwh": sum(used) / 1000, "elecCost": cost(ep, es, d0, d1),
               "baseW": round(min(used) * 2) if used else None, "fetchedAt": int(now * 1000),
               "elecSlots": [round(wh / 1000, 3) for _, wh in es]}
        if gp:                                      # like dayToJson: no gas keys without gas
            gs = home.slots("gas", d0, d1, now)
            day.update(gasKwh=sum(wh for _, wh in gs) / 1000, gasCost=cost(gp, gs, d0, d1),
                       gasSlots=[round(wh / 1000, 3) for _, wh in gs])
        history.append({f: v for f, v in day.items() if v is not None})

    ea, ga = home.current(ep, now), gp and home.current(gp, now)
    return {"ok": True, "product": ea and ea["productCode"], "tariff": ea and ea["tariffCode"],
            "gasProduct": ga["productCode"] if ga else None, "gasTariff": ga["tariffCode"] if ga else None,
            "mpan": ep["mpan"], "mprn": gp["mprn"] if gp else None,
            "elecRates": rate_rows(ea, "unit"), "elecStanding": rate_rows(ea, "standing"),
            "gasRates": rate_rows(ga, "unit"), "gasStanding": rate_rows(ga, "standing"), "today": str(today),
            "todayElec": [[s * 1000, wh] for s, wh in home.slots("electricity", mid, now, now)],
            "todayGas": [[s * 1000, wh] for s, wh in home.slots("gas", mid, now, now)] if gp else [],
            "history": history}


# ---------------- HTTP ----------------

REST = re.compile(r".*/v1/products/([^/]+)/(electricity|gas)-tariffs/([^/]+)/(standard-unit-rates|standing-charges)/?")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass                                        # quiet: a test that never drains stderr must not stall us

    def send_json(self, code, obj, *headers):
        body = json.dumps(obj).encode()
        self.send_response(code)
        for k, v in (("Content-Type", "application/json"), ("Content-Length", str(len(body))), *headers):
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        home, now, u = self.server.home, time.time(), urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(u.query).items()}
        path = u.path.rstrip("/")
        if m := REST.fullmatch(u.path):
            return self.rest(home, m, q, u.path, now)
        if path in ("/api/live", "/api/insights"):
            relay = home.d.get("relay") or {}
            if relay.get("token") and q.get("token") != relay["token"]:
                return self.send_json(401, {"ok": False, "status": "token required"})
            if not relay.get("ready", True):
                return self.send_json(200, {"ok": False, "status": "not ready"})
            return self.send_json(200, (relay_live if path == "/api/live" else relay_insights)(home, now))
        if u.path == "/releases/latest":
            v = home.d["latestVersion"]
            return self.send_json(200, {"tag_name": f"v{v}", "name": v,
                                        "html_url": f"http://127.0.0.1:{self.server.server_port}/releases/tag/v{v}"})
        self.send_json(404, {"detail": "Not found.", "path": u.path})

    def rest(self, home, m, q, path, now):
        product, fuel, tariff, what = unquote(m[1]), m[2], unquote(m[3]), m[4]
        # Basic auth with the API key as user and an empty password (base64 of "key:" is canonical).
        if self.headers.get("Authorization") != "Basic " + base64.b64encode(f"{home.key}:".encode()).decode():
            return self.send_json(401, {"detail": "Authentication credentials were not provided."},
                                  ("WWW-Authenticate", 'Basic realm="api"'))
        if (fuel, product, tariff) not in home.products:
            return self.send_json(404, {"detail": "No tariff matches the given query."})
        try:
            t0 = home.ts(q["period_from"]) if "period_from" in q else home.tariff_start[tariff]
            t1 = home.ts(q["period_to"]) if "period_to" in q else home.midnight(home.local(now).date() + 2 * DAY)
            size, page = min(max(int(q.get("page_size", 100)), 1), 1500), int(q.get("page", 1))
        except ValueError as e:
            return self.send_json(400, {"detail": f"Bad query parameter: {e}"})
        rows = sorted(home.rates(tariff, "unit" if what == "standard-unit-rates" else "standing", t0, t1), reverse=True)
        chunk = rows[(page - 1) * size: page * size]   # newest first, as Octopus pages them
        if page < 1 or (page > 1 and not chunk):
            return self.send_json(404, {"detail": "Invalid page."})
        link = lambda p: f"http://127.0.0.1:{self.server.server_port}{path}?{urlencode({**q, 'page': p})}"
        self.send_json(200, {"count": len(rows), "next": link(page + 1) if page * size < len(rows) else None,
                             "results": [{"value_exc_vat": round(p / 1.05, 4), "value_inc_vat": p,   # 5% VAT
                                          "valid_from": utc(a), "valid_to": utc(b) if b else None,
                                          "payment_method": "DIRECT_DEBIT"} for a, b, p in chunk]})

    def do_POST(self):
        if not urlsplit(self.path).path.endswith("/v1/graphql/"):
            return self.send_json(404, {"detail": "Not found."})
        try:
            text = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))["query"]
            assert isinstance(text, str)
        except Exception:
            return self.send_json(400, {"errors": [{"message": 'Body must be JSON {"query": "..."}'}]})
        try:                                        # the token comes raw, no "Bearer"
            data, errors = execute(self.server.home, text, token_ok(self.headers.get("Authorization")), time.time())
        except Invalid as e:
            return self.send_json(400, {"errors": [{"message": str(e)}]})
        self.send_json(200, {"data": data, **({"errors": errors} if errors else {})})


def main():
    len(sys.argv) == 3 or sys.exit("usage: python3 standin.py PORT DATAFILE")
    with open(sys.argv[2]) as f:
        home = Home(json.load(f))
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    srv.home = home
    print(f"listening on {srv.server_port}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
