#!/usr/bin/env python3
# Replacement for the city guide's city server (the real one can't be had here): serves one
# city's data file over HTTPS for the app's JsonDataImporter.
#
# POST /api/get_all_city_data, /api/get_diff_city_data, /api/register_gcm (form-encoded) answer
# JSON; a GET of any other path serves a file from the data file's folder ("/files/x.png").
# The data file is re-read on every request. Date strings in it may be placeholders, replaced
# at reply time: "NOW", "TODAY|TOMORROW|YESTERDAY|NEXT_WEEK HH:MM:SS", "DAYS_AGO_n HH:MM:SS".
# Everything the app uploads is kept in the --state file (rewritten after each request).
#
# Usage: python3 city_server.py --data city_data.json --state state.json --cert c.pem --key k.pem
#                               [--host 127.0.0.1] [--port 443]
import argparse
import datetime
import json
import os
import re
import ssl
import sys
import threading
import urllib.parse
import warnings
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FMT = "%Y-%m-%d %H:%M:%S"
SECTIONS = ["languages", "points", "point_translations", "events", "event_translations",
            "categories", "category_translations", "advertises", "advertise_categories",
            "pages", "page_translations", "pollings", "polling_translations", "poll_answers",
            "poll_answer_translations", "tracks", "track_translations", "trackpoints",
            "notification_messages", "photos"]
UPLOADS = ["polling_answers", "points_ratings", "advertises_statistics"]
PLACEHOLDER = re.compile(r"^(TODAY|TOMORROW|YESTERDAY|NEXT_WEEK|DAYS_AGO_(\d+))(?: (\d\d?:\d\d(?::\d\d)?))?$")
DAY_SHIFT = {"TODAY": 0, "TOMORROW": 1, "YESTERDAY": -1, "NEXT_WEEK": 7}

ARGS = None
LOCK = threading.Lock()
STATE = {"requests": [], "polling_answers": [], "points_ratings": [],
         "advertises_statistics": [], "gcm_ids": []}


def now():
    return datetime.datetime.now().replace(microsecond=0)


def expand(value, current):
    """Replaces date placeholders in every string of a loaded data structure."""
    if isinstance(value, dict):
        return {k: expand(v, current) for k, v in value.items()}
    if isinstance(value, list):
        return [expand(v, current) for v in value]
    if not isinstance(value, str):
        return value
    if value == "NOW":
        return current.strftime(FMT)
    m = PLACEHOLDER.match(value)
    if not m:
        return value
    shift = -int(m.group(2)) if m.group(2) else DAY_SHIFT[m.group(1)]
    day = (current + datetime.timedelta(days=shift)).strftime("%Y-%m-%d")
    clock = m.group(3) or "00:00:00"
    if clock.count(":") == 1:
        clock += ":00"
    if len(clock) == 7:
        clock = "0" + clock
    return "%s %s" % (day, clock)


def parse_time(text):
    try:
        return datetime.datetime.strptime(text.strip(), FMT)
    except (ValueError, AttributeError):
        return None


def newer(record, since):
    """True when the record belongs in a reply for the given 'since' time (None = all)."""
    if since is None:
        return True
    stamp = parse_time(record.get("updated_at", "")) if isinstance(record, dict) else None
    return stamp is not None and stamp > since


def load_data(current):
    with open(ARGS.data, encoding="utf-8") as f:
        return expand(json.load(f), current)


def save_state():
    tmp = ARGS.state + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(STATE, f, ensure_ascii=False, indent=1)
    os.replace(tmp, ARGS.state)


def city_reply(data, since):
    reply = {}
    for key in SECTIONS:
        reply[key] = [r for r in data.get(key, []) if newer(r, since)]
    city = data.get("city")
    if isinstance(city, dict) and newer(city, since):
        reply["city"] = city
    return reply


class Handler(BaseHTTPRequestHandler):
    server_version = "CityStub/1.0"

    def log_message(self, *args):
        pass

    def send_body(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj, code=200):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_body(code, body, "application/json; charset=utf-8")

    def read_form(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        try:
            text = raw.decode("ascii")
            pairs = urllib.parse.parse_qsl(text, keep_blank_values=True, encoding="utf-8",
                                           errors="strict")
        except UnicodeError:  # Apache's UrlEncodedFormEntity defaults to ISO-8859-1
            pairs = urllib.parse.parse_qsl(raw.decode("latin-1"), keep_blank_values=True,
                                           encoding="latin-1")
        return dict(pairs)

    def do_GET(self):
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        with LOCK:
            STATE["requests"].append({"method": "GET", "path": path, "form": {}})
            save_state()
        root = os.path.realpath(os.path.dirname(os.path.abspath(ARGS.data)))
        target = os.path.realpath(os.path.join(root, path.lstrip("/")))
        if not target.startswith(root + os.sep) or not os.path.isfile(target):
            self.send_body(404, b"not found\n", "text/plain")
            return
        with open(target, "rb") as f:
            body = f.read()
        ctype = {".png": "image/png", ".json": "application/json", ".wav": "audio/wav",
                 ".html": "text/html; charset=utf-8"}.get(os.path.splitext(target)[1], "application/octet-stream")
        self.send_body(200, body, ctype)

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path
        form = self.read_form()
        current = now()
        with LOCK:
            STATE["requests"].append({"method": "POST", "path": path, "form": form})
            try:
                reply, code = self.answer(path, form, current)
            finally:
                save_state()
        self.send_json(reply, code)

    def answer(self, path, form, current):
        """Builds the reply; runs under LOCK so uploads are recorded in order."""
        if path not in ("/api/get_all_city_data", "/api/get_diff_city_data", "/api/register_gcm"):
            return {"error": "unknown api"}, 404
        try:
            data = load_data(current)
        except (OSError, ValueError) as e:
            return {"error": "bad data file: %s" % e}, 500
        if form.get("uuid") != data.get("uuid"):
            return {"error": "unknown city"}, 200
        if path == "/api/register_gcm":
            STATE["gcm_ids"].append(form.get("gcm_id", ""))
            if data.get("refuse_gcm"):
                return {}, 200
            return {"device_registered_sucessfull": True}, 200
        since = None
        if path == "/api/get_diff_city_data":
            since = parse_time(form.get("datetime", ""))
        reply = city_reply(data, since)
        reply["datetime"] = current.strftime(FMT)
        if "device_info" in form:
            reply["device_info_recived"] = True
        if path == "/api/get_diff_city_data":
            acks = {"polling_answers": "polling_recived", "points_ratings": "ratings_recived",
                    "advertises_statistics": "advertises_statistics_recived"}
            for field in UPLOADS:
                if field not in form:
                    continue
                try:
                    entries = json.loads(form[field])
                except ValueError:
                    entries = [{"unparsed": form[field]}]
                STATE[field].extend(entries if isinstance(entries, list) else [entries])
                reply[acks[field]] = True
            if isinstance(data.get("important_message"), str):
                reply["important_message"] = data["important_message"]
            if data.get("request_device_info"):
                reply["request_device_info"] = True
        return reply, 200


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        pass  # TLS handshake failures and dropped connections stay quiet


def main():
    global ARGS
    p = argparse.ArgumentParser(description="City data stub server (HTTPS).")
    p.add_argument("--data", required=True)
    p.add_argument("--state", required=True)
    p.add_argument("--cert", required=True)
    p.add_argument("--key", required=True)
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=443)
    ARGS = p.parse_args()
    with LOCK:
        save_state()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(ARGS.cert, ARGS.key)
    try:  # old Android clients may only offer TLS 1.0 / older ciphers
        warnings.simplefilter("ignore", DeprecationWarning)
        ctx.minimum_version = ssl.TLSVersion.TLSv1
        ctx.set_ciphers("DEFAULT:@SECLEVEL=0")
    except (ValueError, ssl.SSLError):
        pass
    httpd = Server((ARGS.host, ARGS.port), Handler)
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    print("ready", flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
