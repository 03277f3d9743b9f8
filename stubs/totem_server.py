#!/usr/bin/env python3
"""Stand-in for the ToTem API server, which is not part of this code base.

It serves, from in-memory data, only the endpoints that ApiClient and AdminApiClient call.
The licence endpoints always refuse: no option, token, file or date makes them accept.

Start: python3 stubs/totem_server.py --port 8765 --admin-token TOKEN [--update-file ZIP]
"""
import argparse
import hashlib
import json
import os
import re
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PROPOSAL_KINDS = ("event", "person", "event_edit", "person_edit")


class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status = status
        self.detail = detail


def now():
    return datetime.now(timezone.utc).isoformat(timespec="seconds")


def letters(text):
    # The client's rich-text editor writes each letter above ASCII as "&#NNN;": store the letter.
    # "&lt; &gt; &amp;", the tags and UTF-16 halves (D800-DFFF) stay as they are.
    def letter(match):
        code = int(match.group(1))
        return chr(code) if 127 < code < 0x110000 and not 0xD800 <= code < 0xE000 else match.group(0)
    return re.sub(r"&#(\d+);", letter, text)


def year_int(year_text):
    match = re.match(r"\s*(-?\d+)", year_text or "")
    return int(match.group(1)) if match else None


class Store:
    def __init__(self, admin_token, update_file):
        self.admin_token = admin_token
        self.update_file = update_file
        self.lock = threading.Lock()
        self.events = {}
        self.people = {}
        self.proposals = {}
        self.next_id = 1
        self.settings = {"version": "", "announcement": "", "published_at": ""}
        self.scrape = {"running": False, "percent": 0, "message": ""}

    def new_id(self):
        value = self.next_id
        self.next_id += 1
        return value

    def put_event(self, event_id, body):
        text = str(body.get("year_text") or "")
        self.events[event_id] = {"id": event_id, "year_text": text, "year_int": year_int(text),
                                 "title": str(body.get("title") or ""),
                                 "description": letters(str(body.get("description") or "")),
                                 "source_url": str(body.get("source_url") or "")}
        return self.events[event_id]

    def put_person(self, person_id, body):
        years = body.get("years") or []
        self.people[person_id] = {"id": person_id, "name": str(body.get("name") or ""),
                                  "years": [str(year) for year in years],
                                  "summary": letters(str(body.get("summary") or "")),
                                  "source_url": str(body.get("source_url") or "")}
        return self.people[person_id]

    def snapshot(self, limit_events, limit_people):
        events = sorted(self.events.values(),
                        key=lambda e: (e["year_int"] is None, e["year_int"] or 0, e["id"]))
        people = sorted(self.people.values(), key=lambda p: p["id"])
        return {"generated_at": now(), "events": events[:limit_events], "people": people[:limit_people]}

    def apply(self, proposal):
        kind, payload = proposal["kind"], proposal["payload"]
        if kind == "event":
            self.put_event(self.new_id(), payload)
        elif kind == "person":
            self.put_person(self.new_id(), payload)
        else:
            records = self.events if kind == "event_edit" else self.people
            original = payload.get("original_id")
            if original not in records:
                raise ApiError(404, "Az eredeti bejegyzés nem található.")
            (self.put_event if kind == "event_edit" else self.put_person)(original, payload)

    def update_bytes(self):
        if self.update_file and os.path.isfile(self.update_file):
            with open(self.update_file, "rb") as handle:
                return handle.read()
        return None

    def run_scrape(self):
        # The real server scrapes Wikipedia, which cannot be reached here: this job only steps
        # the progress from 0 to 100 over a few seconds, the way the admin's poll reads it.
        for percent in range(0, 101, 10):
            with self.lock:
                self.scrape.update(running=True, percent=percent, message="Wikipedia scrape folyamatban...")
            time.sleep(1)
        with self.lock:
            self.scrape.update(running=False, percent=100, message="Wikipedia scrape kész.")


class Handler(BaseHTTPRequestHandler):
    store = None

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def dispatch(self, method):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "Hibás JSON törzs.")
            if url.path.startswith("/api/admin/") and query.get("token") != self.store.admin_token:
                raise ApiError(401, "Érvénytelen admin token.")
            if method == "GET" and url.path == "/api/client/download":
                data = self.store.update_bytes()
                if data is None:
                    raise ApiError(404, "Nincs elérhető frissítés.")
                self.reply(200, data, "application/zip")
                return
            with self.store.lock:
                result = self.route(method, url.path, query, body)
            self.send_json(200, result)
        except ApiError as error:
            self.send_json(error.status, {"detail": error.detail})

    def route(self, method, path, query, body):
        store = self.store
        if path in ("/api/auth/login", "/api/auth/register") and method == "POST":
            raise ApiError(403, "A licencszerver elutasította a kérést.")
        if path == "/api/license/status" and method == "GET":
            raise ApiError(403, "A licenc nem érvényes.")
        if path == "/api/snapshot" and method == "GET":
            return store.snapshot(self.limit(query, "limit_events"), self.limit(query, "limit_people"))
        if path == "/api/proposals" and method == "POST":
            if body.get("kind") not in PROPOSAL_KINDS or not isinstance(body.get("payload"), dict):
                raise ApiError(400, "Ismeretlen javaslattípus.")
            payload = {key: letters(value) if isinstance(value, str) else value
                       for key, value in body["payload"].items()}
            proposal = {"id": store.new_id(), "kind": body["kind"], "created_at": now(), "payload": payload}
            store.proposals[proposal["id"]] = proposal
            return {"id": proposal["id"], "status": "pending"}
        if path == "/api/client-info" and method == "GET":
            data = store.update_bytes()
            return {"version": store.settings["version"], "announcement": store.settings["announcement"],
                    "published_at": store.settings["published_at"],
                    "download_url": "http://%s/api/client/download" % self.headers.get("Host", ""),
                    "sha256": hashlib.sha256(data).hexdigest() if data is not None else "",
                    "download_available": data is not None}
        if path == "/api/admin/overview" and method == "GET":
            return {"announcement": store.settings["announcement"], "client_version": store.settings["version"],
                    "pending": list(store.proposals.values()), "scrape": dict(store.scrape)}
        match = re.fullmatch(r"/api/admin/review/(\d+)", path)
        if match and method == "POST":
            proposal = store.proposals.get(int(match.group(1)))
            if proposal is None:
                raise ApiError(404, "A javaslat nem található.")
            if body.get("action") == "approve":
                store.apply(proposal)
            del store.proposals[proposal["id"]]
            return {"id": proposal["id"], "status": "approved" if body.get("action") == "approve" else "rejected"}
        match = re.fullmatch(r"/api/admin/(events|people)(?:/(\d+))?", path)
        if match and method in ("POST", "PUT") and (method == "PUT") == (match.group(2) is not None):
            records = store.events if match.group(1) == "events" else store.people
            put = store.put_event if match.group(1) == "events" else store.put_person
            if method == "POST":
                return put(store.new_id(), body)
            if int(match.group(2)) not in records:
                raise ApiError(404, "A bejegyzés nem található.")
            return put(int(match.group(2)), body)
        if path == "/api/admin/client-settings" and method == "POST":
            store.settings.update(version=str(body.get("version") or ""),
                                  announcement=str(body.get("announcement") or ""), published_at=now())
            return dict(store.settings)
        if path == "/api/admin/scrape" and method == "POST":
            if not store.scrape["running"]:
                store.scrape.update(running=True, percent=0, message="Wikipedia scrape indul...")
                threading.Thread(target=store.run_scrape, daemon=True).start()
            return dict(store.scrape)
        raise ApiError(404, "Nem található.")

    @staticmethod
    def limit(query, name):
        try:
            return max(0, int(query.get(name, "")))
        except ValueError:
            return None

    def send_json(self, status, payload):
        # Compact and unescaped, as the clients read the error "detail" with a plain text search.
        text = json.dumps(payload, ensure_ascii=False, separators=(",", ":"))
        self.reply(status, text.encode("utf-8"), "application/json; charset=utf-8")

    def reply(self, status, data, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the ToTem API server.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--admin-token", required=True)
    parser.add_argument("--update-file", default="")
    args = parser.parse_args()
    Handler.store = Store(args.admin_token, args.update_file)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("ToTem API stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
