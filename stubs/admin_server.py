#!/usr/bin/env python3
"""Stand-in for the admin / pairing panel the app talks to (replaces the real panel's public API
at https://pairing-panel.example, which the app reaches through AppSettingsManager's admin base URL).

Serves, on 127.0.0.1, the three calls the app makes (LcPairingApiClient and
DeviceRepository.fetchDeviceListsOnline):
  POST /api/public/pairing-token   {device_id, key, platform, install_id} -> token, 6-char code, expiry
  POST /api/public/device-status   {device_id, key} -> {"status": active|not_registered|pending|expired|blocked}
  POST /api/public/device-lists    {device_id, key} -> {status, message, lists:[...]} for an active device
Every answer is computed from the request and the data file, which is re-read on every request, so a
person or a test can mark a device active (or add one) by editing it while the server runs.

Usage: python3 stubs/admin_server.py --port 0 --data stubs/admin_data.json --xtream-url http://127.0.0.1:NNNN
The first stdout line is "PORT <n>". Python 3 standard library only.
"""
import argparse
import json
import secrets
import string
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DEVICE_STATUSES = ("active", "pending", "expired", "blocked")
CODE_ALPHABET = string.ascii_uppercase + string.digits
MESSAGES = {
    "pending": "Dispositivo aguardando aprovação no painel.",
    "expired": "A assinatura deste dispositivo venceu. Renove no painel para voltar a usar as listas.",
    "blocked": "Dispositivo bloqueado. Entre em contato com o suporte.",
}


def parse_time(value):
    """Reads 'YYYY-MM-DD' or an ISO UTC timestamp; None or blank means no expiry."""
    if not value:
        return None
    text = str(value).strip().replace("Z", "+00:00")
    try:
        parsed = datetime.fromisoformat(text)
    except ValueError:
        return None
    return parsed if parsed.tzinfo else parsed.replace(tzinfo=timezone.utc)


def effective_status(status, expires_at, now):
    """An 'active' entry whose expiry has passed counts as 'expired'."""
    status = (status or "").strip().lower()
    expiry = parse_time(expires_at)
    if status == "active" and expiry is not None and expiry < now:
        return "expired"
    return status


def utc_stamp(moment):
    return moment.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (moment.microsecond // 1000)


class AdminState:
    def __init__(self, data_path, xtream_url):
        self.data_path = data_path
        self.xtream_url = xtream_url.rstrip("/")
        self.lock = threading.Lock()
        # Devices that asked for a pairing token without being in the data file.
        self.pending_registrations = {}

    def load_devices(self):
        with open(self.data_path, encoding="utf-8") as handle:
            data = json.load(handle)
        return {str(d.get("device_id", "")).strip().upper(): d for d in data.get("devices", [])}

    def find_device(self, device_id):
        return self.load_devices().get(device_id.strip().upper())


class Handler(BaseHTTPRequestHandler):
    server_version = "AdminStandIn/1.0"

    def log_message(self, fmt, *args):
        sys.stderr.write("admin_server: " + (fmt % args) + "\n")

    def send_json(self, code, payload):
        body = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        # The app's OkHttp clients do not retry on a dropped connection, so never leave one idle.
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)

    def read_fields(self, *names):
        """Returns the JSON body, or None after answering 400 when a required field is missing."""
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length).decode("utf-8") or "{}")
        except (ValueError, UnicodeDecodeError):
            self.send_json(400, {"error": "invalid_json", "message": "Requisição inválida."})
            return None
        if not isinstance(body, dict):
            body = {}
        missing = [n for n in names if not str(body.get(n) or "").strip()]
        if missing:
            self.send_json(400, {"error": "missing_fields", "fields": missing,
                                 "message": "Campos obrigatórios ausentes: " + ", ".join(missing)})
            return None
        return body

    def do_POST(self):
        if not (self.headers.get("apikey") or "").strip():
            self.send_json(401, {"error": "missing_api_key"})
            return
        routes = {
            "/api/public/pairing-token": self.pairing_token,
            "/api/public/device-status": self.device_status,
            "/api/public/device-lists": self.device_lists,
        }
        route = routes.get(self.path.split("?", 1)[0])
        if route is None:
            self.send_json(404, {"error": "not_found"})
            return
        try:
            route()
        except (OSError, ValueError) as error:
            self.send_json(500, {"error": "data_file_error", "message": "Erro no servidor: %s" % error})

    def pairing_token(self):
        body = self.read_fields("device_id", "key", "platform", "install_id")
        if body is None:
            return
        state = self.server.state
        device_id = str(body["device_id"]).strip().upper()
        device = state.find_device(device_id)
        if device is not None:
            if str(device.get("key", "")) != str(body["key"]):
                self.send_json(401, {"error": "invalid_key"})
                return
            if effective_status(device.get("status"), None, datetime.now(timezone.utc)) == "blocked":
                self.send_json(403, {"error": "device_blocked"})
                return
        now = datetime.now(timezone.utc)
        token = secrets.token_urlsafe(24)
        code = "".join(secrets.choice(CODE_ALPHABET) for _ in range(6))
        expires = now + timedelta(minutes=10)
        if device is None:
            with state.lock:
                state.pending_registrations[device_id] = {
                    "key": body["key"], "platform": body["platform"], "install_id": body["install_id"],
                    "code": code, "requested_at": utc_stamp(now)}
            print("pending registration: device_id=%s key=%s code=%s" % (device_id, body["key"], code), flush=True)
        self.send_json(200, {
            "status": "ok",
            "pairing_url": "https://pairing-panel.example/parear#t=" + token,
            "code": code,
            "expires_at": utc_stamp(expires),
        })

    def known_device(self, body):
        """Returns (device, status) or (None, None) after answering for an unknown device / bad key."""
        device = self.server.state.find_device(str(body["device_id"]))
        if device is None:
            return None, "not_registered"
        if str(device.get("key", "")) != str(body["key"]):
            self.send_json(401, {"error": "invalid_key", "message": "Chave do dispositivo inválida."})
            return None, None
        now = datetime.now(timezone.utc)
        return device, effective_status(device.get("status"), device.get("expires_at"), now)

    def device_status(self):
        body = self.read_fields("device_id", "key")
        if body is None:
            return
        device, status = self.known_device(body)
        if status is None:
            return
        if status not in DEVICE_STATUSES and status != "not_registered":
            status = "pending"
        self.send_json(200, {"status": status})

    def device_lists(self):
        body = self.read_fields("device_id", "key")
        if body is None:
            return
        device, status = self.known_device(body)
        if status is None:
            return
        if device is None:
            self.send_json(404, {"error": "not_registered", "message":
                                 "Dispositivo não cadastrado. Cadastre o ID e a chave exibidos na tela no painel."})
            return
        if status != "active":
            status = status if status in MESSAGES else "pending"
            self.send_json(403, {"error": "device_" + status, "status": status, "message": MESSAGES[status]})
            return
        now = datetime.now(timezone.utc)
        lists = [{
            "id": str(item.get("id", "")),
            "title": item.get("title", ""),
            "source_name": item.get("source_name", ""),
            "status": effective_status(item.get("status"), item.get("expires_at"), now),
            "dns": self.server.state.xtream_url,
            "username": item.get("username", ""),
            "password": item.get("password", ""),
            "expires_at": item.get("expires_at"),
        } for item in device.get("lists", [])]
        self.send_json(200, {"status": "active", "message": "%d lista(s) disponível(is)." % len(lists),
                             "lists": lists})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=0, help="0 picks a free port")
    parser.add_argument("--data", default="stubs/admin_data.json")
    parser.add_argument("--xtream-url", default="http://127.0.0.1:8081", help="dns given to every list")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.state = AdminState(args.data, args.xtream_url)
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
