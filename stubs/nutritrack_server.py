#!/usr/bin/env python3
"""Stand-in for the two outside servers the app talks to, for runs on this machine:
the NutriTrack server (NutriTrackApiService: foods and meal logs, JSON in snake_case) and the
OpenFoodFacts product API (OpenFoodFactsService), answered from a products file.
Standard library only; listens on 127.0.0.1; keeps its data in memory.

    python3 stubs/nutritrack_server.py [--port 8000] [--api-key KEY] [--products FILE]
"""
import argparse
import json
import os
import re
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs, unquote, urlsplit

FOOD_FIELDS = {"barcode": None, "name": "", "calories_per_100g": 0.0, "carbs_per_100g": 0.0,
               "protein_per_100g": 0.0, "fat_per_100g": 0.0, "saturated_fat_per_100g": 0.0,
               "fiber_per_100g": 0.0}
LOG_FIELDS = {"user": "", "date": "", "food_name": "", "amount_grams": 0.0, "calories": 0.0, "carbs": 0.0,
              "protein": 0.0, "fat": 0.0, "saturated_fat": 0.0, "fiber": 0.0}
SUMMED = ["calories", "carbs", "protein", "fat", "saturated_fat", "fiber"]


class Store:
    def __init__(self, products):
        self.lock = Lock()
        self.foods, self.logs, self.next_id = [], [], 1
        self.products = products

    def add(self, table, body, fields):
        with self.lock:
            row = {key: body.get(key, default) for key, default in fields.items()}
            row["id"] = self.next_id
            self.next_id += 1
            if table is self.logs:
                row["created_at"] = datetime.now().isoformat(timespec="seconds")
            table.append(row)
            return row


class Handler(BaseHTTPRequestHandler):
    store = None
    api_key = None

    def reply(self, code, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(code)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlsplit(self.path)
        path = [unquote(p) for p in url.path.strip("/").split("/")]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        s = self.store
        product = re.fullmatch(r"api/v0/product/(.+)\.json", "/".join(path))
        if method == "GET" and product:
            found = s.products.get(product.group(1))
            return self.reply(200, {"status": 1, "code": product.group(1), "product": found} if found
                              else {"status": 0, "code": product.group(1), "status_verbose": "product not found"})
        if self.api_key and self.headers.get("X-API-Key") != self.api_key:
            return self.reply(401, {"detail": "invalid API key"})
        if method == "POST" and path in (["foods"], ["logs"]):
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            if path == ["foods"]:
                return self.reply(200, s.add(s.foods, body, FOOD_FIELDS))
            return self.reply(200, s.add(s.logs, body, LOG_FIELDS))
        with s.lock:
            if path == ["foods"] and method == "GET":
                return self.reply(200, s.foods)
            if path == ["foods"] and method == "DELETE":
                kept = [f for f in s.foods if f["name"] != query.get("name")]
                found, s.foods = len(kept) < len(s.foods), kept
                return self.reply(204 if found else 404)
            if path == ["foods", "search"] and method == "GET":
                q = query.get("q", "")
                return self.reply(200, [f for f in s.foods if q.lower() in f["name"].lower() or f["barcode"] == q])
            if len(path) == 2 and path[0] == "foods" and method == "GET":
                food = next((f for f in s.foods if f["barcode"] == path[1]), None)
                return self.reply(200, food) if food else self.reply(404, {"detail": "not found"})
            if len(path) in (2, 3) and path[0] == "logs" and method == "GET":
                logs = [l for l in s.logs if l["user"] == path[1] and l["date"] == query.get("date")]
                if len(path) == 2:
                    return self.reply(200, logs)
                if path[2] == "summary":
                    summary = {"date": query.get("date", ""), "user": path[1], "entry_count": len(logs)}
                    summary.update({"total_" + k: sum(l[k] for l in logs) for k in SUMMED})
                    return self.reply(200, summary)
            if len(path) == 2 and path[0] == "logs" and method == "DELETE":
                kept = [l for l in s.logs if str(l["id"]) != path[1]]
                found, s.logs = len(kept) < len(s.logs), kept
                return self.reply(204 if found else 404)
        self.reply(404, {"detail": "not found"})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--api-key")
    parser.add_argument("--products", default=os.path.join(here, "openfoodfacts-products.json"))
    args = parser.parse_args()
    with open(args.products, encoding="utf-8") as f:
        Handler.store = Store(json.load(f))
    Handler.api_key = args.api_key
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"serving on http://127.0.0.1:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
