#!/usr/bin/env python3
"""Stand-in for an Xtream Codes IPTV server (replaces the real provider server a list's "dns"
points at; the app reaches it through the Xtream*Client classes and the player's stream URLs).

Serves, on 127.0.0.1, what the app calls:
  GET /player_api.php?username=U&password=P                   -> user_info (auth, status, exp_date...) + server_info
  GET /player_api.php?...&action=get_live_categories | get_vod_categories | get_series_categories
  GET /player_api.php?...&action=get_live_streams | get_vod_streams | get_series [&category_id=C]
  GET /player_api.php?...&action=get_vod_info&vod_id=V         -> info + movie_data
  GET /player_api.php?...&action=get_series_info&series_id=S   -> info, seasons, episodes keyed by season ("1", "2")
  GET /player_api.php?...&action=get_short_epg&stream_id=I[&limit=N]   -> epg_listings from now on
  GET /player_api.php?...&action=get_simple_data_table&stream_id=I     -> all epg_listings with now_playing
  GET /live/U/P/<id>.ts | .m3u8, /movie/U/P/<id>.<ext>, /series/U/P/<episode id>.<ext>  -> a small media file
Wrong username or password: the plain call answers {"user_info": {"auth": 0}} and every action or
stream URL answers HTTP 401, which the app's clients read as an authentication failure.
EPG titles and descriptions are sent base64-encoded, as real servers do; each entry's start and end
are computed around the current time from its offsets in the data file.
Answers are computed from the request and the data file, re-read on every request.

Usage: python3 stubs/xtream_server.py --port 0 --data stubs/xtream_data.json
The first stdout line is "PORT <n>". Python 3 standard library only. Media files: stubs/media/
(sample.mp4 and sample.ts, a few seconds of test pattern made with ffmpeg on this machine).
"""
import argparse
import base64
import json
import os
import sys
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

MEDIA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "media")
SEGMENT_SECONDS = 4


def b64(text):
    return base64.b64encode((text or "").encode("utf-8")).decode("ascii")


def epoch_of(date_text):
    """'YYYY-MM-DD' -> unix seconds (as Xtream sends exp_date / created_at), None if blank."""
    if not date_text:
        return None
    parsed = datetime.strptime(str(date_text)[:10], "%Y-%m-%d").replace(tzinfo=timezone.utc)
    return str(int(parsed.timestamp()))


def utc_text(seconds):
    return datetime.fromtimestamp(seconds, timezone.utc).strftime("%Y-%m-%d %H:%M:%S")


def same_category(item, category_id):
    return category_id is None or str(item.get("category_id", "")) == category_id


class XtreamHandler(BaseHTTPRequestHandler):
    data_path = None

    def log_message(self, fmt, *args):
        sys.stderr.write("xtream_server: " + (fmt % args) + "\n")

    # --- helpers -------------------------------------------------------------------------------

    def load(self):
        with open(self.data_path, encoding="utf-8") as handle:
            return json.load(handle)

    def send_json(self, payload, status=200):
        body = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_bytes(self, body, content_type, status=200):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def find_user(self, data, username, password):
        for user in data.get("users", []):
            if user.get("username") == username and user.get("password") == password:
                return user
        return None

    # --- routing -------------------------------------------------------------------------------

    def do_GET(self):
        url = urlsplit(self.path)
        data = self.load()
        if url.path == "/player_api.php":
            query = {key: values[0] for key, values in parse_qs(url.query).items()}
            self.player_api(data, query)
            return
        parts = url.path.strip("/").split("/")
        if len(parts) == 4 and parts[0] in ("live", "movie", "series"):
            self.stream_file(data, parts[0], parts[1], parts[2], parts[3])
            return
        self.send_json({"error": "not found"}, 404)

    def player_api(self, data, query):
        action = query.get("action", "")
        user = self.find_user(data, query.get("username", ""), query.get("password", ""))
        if user is None:
            if action:
                self.send_json({"user_info": {"auth": 0}}, 401)
            else:
                self.send_json({"user_info": {"auth": 0}})
            return

        category_id = query.get("category_id")
        if not action:
            self.send_json(self.account_info(user))
        elif action == "get_live_categories":
            self.send_json(data.get("live_categories", []))
        elif action == "get_vod_categories":
            self.send_json(data.get("vod_categories", []))
        elif action == "get_series_categories":
            self.send_json(data.get("series_categories", []))
        elif action == "get_live_streams":
            self.send_json([self.live_entry(s) for s in data.get("live_streams", []) if same_category(s, category_id)])
        elif action == "get_vod_streams":
            self.send_json([self.vod_entry(m) for m in data.get("vod_streams", []) if same_category(m, category_id)])
        elif action == "get_series":
            self.send_json([self.series_entry(s) for s in data.get("series", []) if same_category(s, category_id)])
        elif action == "get_vod_info":
            self.send_json(self.vod_info(data, query.get("vod_id", "")))
        elif action == "get_series_info":
            self.send_json(self.series_info(data, query.get("series_id", "")))
        elif action == "get_short_epg":
            limit = int(query.get("limit", "4") or "4")
            listings = [e for e in self.epg_listings(data, query.get("stream_id", "")) if int(e["stop_timestamp"]) > int(time.time())]
            self.send_json({"epg_listings": listings[:limit]})
        elif action == "get_simple_data_table":
            self.send_json({"epg_listings": self.epg_listings(data, query.get("stream_id", ""), with_now_playing=True)})
        else:
            self.send_json([])

    # --- player_api answers --------------------------------------------------------------------

    def account_info(self, user):
        host = (self.headers.get("Host") or "127.0.0.1").rsplit(":", 1)
        now = int(time.time())
        return {
            "user_info": {
                "username": user["username"],
                "password": user["password"],
                "message": "",
                "auth": 1,
                "status": user.get("status", "Active"),
                "exp_date": epoch_of(user.get("exp_date")),
                "is_trial": user.get("is_trial", "0"),
                "active_cons": "0",
                "created_at": epoch_of(user.get("created_at")),
                "max_connections": user.get("max_connections", "1"),
                "allowed_output_formats": user.get("allowed_output_formats", ["m3u8", "ts"]),
            },
            "server_info": {
                "url": host[0],
                "port": host[1] if len(host) > 1 else "80",
                "https_port": "443",
                "server_protocol": "http",
                "rtmp_port": "8880",
                "timezone": "UTC",
                "timestamp_now": now,
                "time_now": utc_text(now),
            },
        }

    @staticmethod
    def live_entry(stream):
        return {
            "num": stream.get("num"),
            "name": stream["name"],
            "stream_type": "live",
            "stream_id": stream["stream_id"],
            "stream_icon": stream.get("stream_icon", ""),
            "epg_channel_id": stream.get("epg_channel_id") or None,
            "added": stream.get("added", ""),
            "category_id": str(stream["category_id"]),
            "custom_sid": "",
            "tv_archive": stream.get("tv_archive", 0),
            "direct_source": "",
            "tv_archive_duration": 0,
        }

    @staticmethod
    def vod_entry(movie):
        return {
            "num": movie.get("num"),
            "name": movie["name"],
            "stream_type": "movie",
            "stream_id": movie["stream_id"],
            "stream_icon": movie.get("stream_icon", ""),
            "rating": movie.get("rating", ""),
            "rating_5based": movie.get("rating_5based", 0),
            "added": movie.get("added", ""),
            "category_id": str(movie["category_id"]),
            "container_extension": movie.get("container_extension", "mp4"),
            "custom_sid": "",
            "direct_source": "",
        }

    @staticmethod
    def series_entry(series):
        entry = {key: value for key, value in series.items() if key != "seasons"}
        entry["category_id"] = str(series["category_id"])
        return entry

    def vod_info(self, data, vod_id):
        movie = next((m for m in data.get("vod_streams", []) if str(m["stream_id"]) == vod_id), None)
        if movie is None:
            return {"info": [], "movie_data": []}
        info = dict(movie.get("info", {}))
        info.setdefault("name", movie["name"])
        info.setdefault("movie_image", movie.get("stream_icon", ""))
        return {
            "info": info,
            "movie_data": {
                "stream_id": movie["stream_id"],
                "name": movie["name"],
                "added": movie.get("added", ""),
                "category_id": str(movie["category_id"]),
                "container_extension": movie.get("container_extension", "mp4"),
                "custom_sid": "",
                "direct_source": "",
            },
        }

    def series_info(self, data, series_id):
        series = next((s for s in data.get("series", []) if str(s["series_id"]) == series_id), None)
        if series is None:
            return {"seasons": [], "info": [], "episodes": []}
        seasons, episodes = [], {}
        for season in series.get("seasons", []):
            number = season["season_number"]
            seasons.append({
                "air_date": season.get("air_date", ""),
                "episode_count": len(season.get("episodes", [])),
                "id": number,
                "name": season.get("name", "Temporada %d" % number),
                "overview": "",
                "season_number": number,
                "cover": season.get("cover", ""),
                "cover_big": season.get("cover", ""),
            })
            episodes[str(number)] = [{
                "id": str(ep["id"]),
                # The app's episode parser also reads "episode_id"; same value as "id".
                "episode_id": str(ep["id"]),
                "episode_num": ep["episode_num"],
                "title": ep["title"],
                "container_extension": ep.get("container_extension", "mp4"),
                "info": {
                    "plot": ep.get("plot", ""),
                    "movie_image": ep.get("movie_image", ""),
                    "duration": ep.get("duration", ""),
                    "rating": ep.get("rating", ""),
                    "releasedate": season.get("air_date", ""),
                },
                "custom_sid": "",
                "added": series.get("last_modified", ""),
                "season": number,
                "direct_source": "",
            } for ep in season.get("episodes", [])]
        return {"seasons": seasons, "info": self.series_entry(series), "episodes": episodes}

    def epg_listings(self, data, stream_id, with_now_playing=False):
        stream = next((s for s in data.get("live_streams", []) if str(s["stream_id"]) == stream_id), None)
        if stream is None:
            return []
        now = int(time.time())
        base = now - now % 60
        listings = []
        for index, entry in enumerate(sorted(data.get("epg", {}).get(stream_id, []), key=lambda e: e["start_offset_minutes"])):
            start = base + int(entry["start_offset_minutes"]) * 60
            stop = start + int(entry["duration_minutes"]) * 60
            item = {
                "id": "%s%02d" % (stream_id, index + 1),
                "epg_id": str(index + 1),
                "title": b64(entry["title"]),
                "lang": "pt",
                "start": utc_text(start),
                "end": utc_text(stop),
                "description": b64(entry.get("description", "")),
                "channel_id": stream.get("epg_channel_id", ""),
                "start_timestamp": str(start),
                "stop_timestamp": str(stop),
            }
            if with_now_playing:
                item["now_playing"] = 1 if start <= now < stop else 0
                item["has_archive"] = 0
            listings.append(item)
        return listings

    # --- stream files --------------------------------------------------------------------------

    def stream_file(self, data, kind, username, password, file_name):
        if self.find_user(data, username, password) is None:
            self.send_json({"error": "unauthorized"}, 401)
            return
        stream_id, _, ext = file_name.rpartition(".")
        if kind == "live":
            known = any(str(s["stream_id"]) == stream_id for s in data.get("live_streams", []))
        elif kind == "movie":
            known = any(str(m["stream_id"]) == stream_id for m in data.get("vod_streams", []))
        else:
            known = any(str(ep["id"]) == stream_id
                        for s in data.get("series", []) for season in s.get("seasons", []) for ep in season.get("episodes", []))
        if not known or not ext:
            self.send_json({"error": "not found"}, 404)
            return
        if kind == "live" and ext == "m3u8":
            playlist = "\n".join([
                "#EXTM3U",
                "#EXT-X-VERSION:3",
                "#EXT-X-TARGETDURATION:%d" % SEGMENT_SECONDS,
                "#EXT-X-MEDIA-SEQUENCE:0",
                "#EXTINF:%d.0," % SEGMENT_SECONDS,
                "%s.ts" % stream_id,
                "#EXT-X-ENDLIST",
                "",
            ])
            self.send_bytes(playlist.encode("ascii"), "application/vnd.apple.mpegurl")
        elif kind == "live":
            with open(os.path.join(MEDIA_DIR, "sample.ts"), "rb") as handle:
                self.send_bytes(handle.read(), "video/mp2t")
        else:
            with open(os.path.join(MEDIA_DIR, "sample.mp4"), "rb") as handle:
                self.send_bytes(handle.read(), "video/mp4")


def main():
    parser = argparse.ArgumentParser(description="Xtream Codes server stand-in")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "xtream_data.json"))
    args = parser.parse_args()

    XtreamHandler.data_path = os.path.abspath(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), XtreamHandler)
    server.daemon_threads = True
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
