#!/usr/bin/env python3
"""Stand-in for the service's account API server (/api/v1/...) and the app's update feed.

Not the real service: a small working replacement that runs on this machine, with in-memory
accounts, expiring and rotating tokens, subscriptions, node lists (v2ray and clash), usage that
traffic reports add to, promo codes, public benefit and announcements, seeded from seed.json.
The nodes it lists are plain TCP echo servers on 127.0.0.1, so probes and connections reach them.
Mail is not sent: what would be mailed (verification and reset links) goes to /stub/mailbox.

    python3 stubs/server/api_server.py [--port 0] [--access-ttl 900]

prints "READY <port>"; the app's setting is then http://127.0.0.1:<port>/api/v1/ and the update
feed http://127.0.0.1:<port>/updater/android.json.
"""
import argparse
import base64
import json
import secrets
import socket
import sys
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, quote, urlparse

GB = 1024 ** 3
DAY = 86400
SEED = json.loads((Path(__file__).parent / "seed.json").read_text(encoding="utf-8"))


def iso(ts):
    return datetime.fromtimestamp(ts, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def echo_node():
    """A node server: accepts on 127.0.0.1 and echoes what it gets. Returns its port."""
    server = socket.create_server(("127.0.0.1", 0))

    def serve(conn):
        with conn:
            while data := conn.recv(65536):
                conn.sendall(data)

    def accept():
        while True:
            conn, _ = server.accept()
            threading.Thread(target=serve, args=(conn,), daemon=True).start()

    threading.Thread(target=accept, daemon=True).start()
    return server.getsockname()[1]


def offline_port():
    """A port on this machine where nothing listens."""
    with socket.create_server(("127.0.0.1", 0)) as s:
        return s.getsockname()[1]


def node_uri(node, port):
    name = quote(node["name"])
    secret = str(uuid.uuid5(uuid.NAMESPACE_URL, node["id"]))
    query = f"?{node['query']}" if node["query"] else ""
    if node["protocol"] == "vmess":
        payload = json.dumps({"v": "2", "ps": node["name"], "add": "127.0.0.1", "port": str(port),
                              "id": secret, "aid": "0", "net": "tcp", "tls": ""}, ensure_ascii=False)
        return "vmess://" + base64.urlsafe_b64encode(payload.encode()).decode().rstrip("=")
    if node["protocol"] == "ss":
        user = base64.urlsafe_b64encode(f"chacha20-ietf-poly1305:{secret}".encode()).decode().rstrip("=")
        return f"ss://{user}@127.0.0.1:{port}#{name}"
    return f"{node['protocol']}://{secret}@127.0.0.1:{port}{query}#{name}"


class Service:
    def __init__(self, access_ttl):
        self.access_ttl = access_ttl
        self.lock = threading.RLock()
        self.nodes = [dict(n, port=offline_port() if n.get("offline") else echo_node()) for n in SEED["nodes"]]
        for n in self.nodes:
            n["uri"] = node_uri(n, n["port"])
        self.reset()

    def reset(self):
        with self.lock:
            self.accounts, self.access, self.refresh, self.mail_tokens, self.mailbox = {}, {}, {}, {}, {}
            for seed in SEED["accounts"]:
                account = self.new_account(seed["email"], seed["password"], seed["verified"])
                if seed["plan"]:
                    self.subscribe(account, seed["plan"], seed["daysLeft"], seed["trafficUsed"])

    def new_account(self, email, password, verified):
        account = {"id": f"user-{len(self.accounts) + 1}", "email": email, "password": password,
                   "verified": verified, "createdAt": iso(time.time()), "subscription": None,
                   "bonuses": [], "usedPromos": set(), "lastClaimedAt": None}
        self.accounts[email] = account
        return account

    def subscribe(self, account, plan_key, days_left, used=0):
        plan = SEED["plans"][plan_key]
        now = time.time()
        account["subscription"] = {"id": f"sub-{account['id']}", "plan": plan, "token": secrets.token_hex(12),
                                   "startAt": now + (days_left - plan["duration"]) * DAY,
                                   "expireAt": now + days_left * DAY, "trafficUsed": used}
        return account["subscription"]

    def mail(self, email, kind):
        token = secrets.token_urlsafe(16)
        self.mail_tokens[token] = (email, kind)
        self.mailbox.setdefault(email, []).append({"kind": kind, "token": token})

    def issue_tokens(self, email):
        access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(32)
        self.access[access] = (email, time.time() + self.access_ttl)
        self.refresh[refresh] = email
        return {"accessToken": access, "refreshToken": refresh}

    def account_for(self, header):
        token = (header or "").removeprefix("Bearer ").strip()
        email, expires = self.access.get(token, (None, 0))
        if email is None:
            raise ApiError(401, "UNAUTHORIZED", "请先登录")
        if time.time() >= expires:
            raise ApiError(401, "TOKEN_EXPIRED", "登录已过期")
        return self.accounts[email]

    def bonus_bytes(self, account, source=None):
        now = time.time()
        return sum(b["bytes"] for b in account["bonuses"] if b["expires"] > now and source in (None, b["source"]))

    def usage(self, account):
        sub = account["subscription"] or self.fail(404, "NO_SUBSCRIPTION", "暂无订阅")
        base, bonus = int(sub["plan"]["trafficLimit"]), self.bonus_bytes(account)
        limit, used = base + bonus, sub["trafficUsed"]
        return {"trafficUsed": str(used), "trafficLimit": str(limit), "baseTrafficLimit": str(base),
                "bonusTrafficLimit": str(bonus), "trafficRemaining": str(max(0, limit - used)),
                "percentUsed": round(used * 100 / limit, 2) if limit else 0.0,
                "plan": {k: sub["plan"][k] for k in ("id", "name", "duration")},
                "status": self.status(sub), "expireAt": iso(sub["expireAt"]), "startAt": iso(sub["startAt"])}

    @staticmethod
    def status(sub):
        return "ACTIVE" if sub["expireAt"] > time.time() else "EXPIRED"

    @staticmethod
    def fail(status, code, message):
        raise ApiError(status, code, message)

    def benefit(self, account):
        rule, sub, now = SEED["publicBenefit"], account["subscription"], time.time()
        last = account["lastClaimedAt"]
        next_at = last + rule["cooldownDays"] * DAY if last else None
        active = [b for b in account["bonuses"] if b["source"] == "benefit" and b["expires"] > now]
        return {"visible": True, "isTrial": bool(sub) and sub["plan"]["price"] == 0,
                "hasPaidPlan": bool(sub) and sub["plan"]["price"] > 0 and self.status(sub) == "ACTIVE",
                "canClaim": account["verified"] and (next_at is None or now >= next_at),
                "emailVerified": account["verified"], "claimBytes": rule["claimBytes"],
                "activeBonusBytes": str(self.bonus_bytes(account, "benefit")), "cooldownDays": rule["cooldownDays"],
                "validDays": rule["validDays"], "lastClaimedAt": iso(last) if last else None,
                "nextClaimAt": iso(next_at) if next_at else None,
                "activeBonusExpiresAt": iso(max(b["expires"] for b in active)) if active else None}

    def grant(self, account, source, size, days):
        created = account["subscription"] is None
        if created:
            self.subscribe(account, "trial", SEED["plans"]["trial"]["duration"])
        expires = time.time() + days * DAY
        account["bonuses"].append({"source": source, "bytes": size, "expires": expires})
        return created, expires

    # --- endpoints: (method, path) -> handler(self, account_header, query, body) ---

    def handle(self, method, path, query, body, auth, base):
        with self.lock:
            if path == "/updater/android.json":
                return 200, SEED["update"], False
            if path == "/stub/reset":
                self.reset()
                return 200, {}, True
            if path == "/stub/mailbox":
                email = query.get("email", [""])[0]
                return 200, [dict(m, link=f"{base}/api/v1/auth/verify-email?token={m['token']}")
                             for m in self.mailbox.get(email, [])], True
            if path.startswith("/api/v1/subscription/") and path != "/api/v1/subscription/":
                return 200, self.config(path.rsplit("/", 1)[1], query.get("format", ["v2ray"])[0]), None
            route = getattr(self, "api_" + path.removeprefix("/api/v1/").strip("/").replace("/", "_").replace("-", "_"), None)
            if route is None or not path.startswith("/api/v1/") or route.__doc__ != method:
                raise ApiError(404, "NOT_FOUND", "接口不存在")
            return 200, route(query, body, auth, base), True

    def config(self, token, fmt):
        if not any(a["subscription"] and a["subscription"]["token"] == token for a in self.accounts.values()):
            raise ApiError(404, "SUBSCRIPTION_NOT_FOUND", "订阅不存在")
        if fmt == "clash":
            return "proxies:\n" + "".join(
                f"  - name: \"{n['name']}\"\n    type: {n['protocol']}\n    server: 127.0.0.1\n    port: {n['port']}\n"
                for n in self.nodes) + "proxy-groups: []\n"
        return base64.b64encode("\n".join(n["uri"] for n in self.nodes).encode()).decode()

    @staticmethod
    def email_of(body):
        email = str(body.get("email", "")).strip().lower()
        if "@" not in email or "." not in email.split("@")[-1]:
            raise ApiError(400, "VALIDATION_ERROR", "请输入有效邮箱")
        return email

    def api_auth_register(self, query, body, auth, base):
        """POST"""
        email = self.email_of(body)
        if len(str(body.get("password", ""))) < 8:
            raise ApiError(400, "VALIDATION_ERROR", "密码至少 8 位")
        if email in self.accounts:
            raise ApiError(409, "EMAIL_EXISTS", "该邮箱已注册")
        account = self.new_account(email, body["password"], False)
        self.mail(email, "verify")
        return {"id": account["id"], "email": email, "role": "USER", "message": "注册成功，请查收验证邮件"}

    def api_auth_login(self, query, body, auth, base):
        """POST"""
        account = self.accounts.get(str(body.get("email", "")).strip().lower())
        if account is None or account["password"] != body.get("password"):
            raise ApiError(401, "INVALID_CREDENTIALS", "邮箱或密码错误")
        if not account["verified"]:
            raise ApiError(403, "EMAIL_NOT_VERIFIED", "邮箱尚未验证")
        return dict(self.issue_tokens(account["email"]), user={"id": account["id"], "email": account["email"], "role": "USER"})

    def api_auth_refresh(self, query, body, auth, base):
        """POST"""
        email = self.refresh.pop(str(body.get("refreshToken", "")), None)
        if email is None:
            raise ApiError(401, "INVALID_REFRESH_TOKEN", "登录已失效，请重新登录")
        return self.issue_tokens(email)

    def api_auth_logout(self, query, body, auth, base):
        """POST"""
        self.refresh.pop(str(body.get("refreshToken", "")), None)
        self.access.pop((auth or "").removeprefix("Bearer ").strip(), None)
        return {"message": "已退出登录"}

    def api_auth_forgot_password(self, query, body, auth, base):
        """POST"""
        email = self.email_of(body)
        if email in self.accounts:
            self.mail(email, "reset")
        return {"message": "如果邮箱已注册，重置邮件会发送到你的邮箱"}

    def api_auth_resend_verification(self, query, body, auth, base):
        """POST"""
        email = self.email_of(body)
        if email in self.accounts and not self.accounts[email]["verified"]:
            self.mail(email, "verify")
        return {"message": "验证邮件已发送"}

    def api_auth_verify_email(self, query, body, auth, base):
        """GET"""
        email, kind = self.mail_tokens.pop(query.get("token", [""])[0], (None, None))
        if kind != "verify":
            raise ApiError(400, "INVALID_TOKEN", "验证链接无效")
        self.accounts[email]["verified"] = True
        return {"message": "邮箱已验证"}

    def api_user_profile(self, query, body, auth, base):
        """GET"""
        account = self.account_for(auth)
        return {"id": account["id"], "email": account["email"], "role": "USER", "status": "ACTIVE",
                "createdAt": account["createdAt"]}

    def api_subscription(self, query, body, auth, base):
        """GET"""
        sub = self.account_for(auth)["subscription"]
        if sub is None:
            return None
        return {"id": sub["id"], "planId": sub["plan"]["id"], "subUrl": f"{base}/api/v1/subscription/{sub['token']}",
                "trafficUsed": str(sub["trafficUsed"]), "startAt": iso(sub["startAt"]),
                "expireAt": iso(sub["expireAt"]), "status": self.status(sub), "plan": sub["plan"]}

    def api_node_ping_targets(self, query, body, auth, base):
        """GET"""
        self.account_for(auth)
        return [{"nodeId": n["id"], "host": "127.0.0.1", "port": n["port"]} for n in self.nodes]

    def api_user_usage(self, query, body, auth, base):
        """GET"""
        return self.usage(self.account_for(auth))

    def api_user_public_benefit(self, query, body, auth, base):
        """GET"""
        return self.benefit(self.account_for(auth))

    def api_user_public_benefit_claim(self, query, body, auth, base):
        """POST"""
        account = self.account_for(auth)
        if not self.benefit(account)["canClaim"]:
            raise ApiError(409, "BENEFIT_NOT_AVAILABLE", "公益流量暂不可领取")
        rule = SEED["publicBenefit"]
        created, _ = self.grant(account, "benefit", int(rule["claimBytes"]), rule["validDays"])
        account["lastClaimedAt"] = time.time()
        return dict(self.benefit(account), subscriptionCreated=created, bonusGranted=True)

    def api_promo_redeem_traffic(self, query, body, auth, base):
        """POST"""
        account = self.account_for(auth)
        code = str(body.get("code", "")).strip().upper()
        promo = next((p for p in SEED["promoCodes"] if p["code"] == code), None)
        if promo is None:
            raise ApiError(404, "PROMO_NOT_FOUND", "优惠码不存在")
        if code in account["usedPromos"]:
            raise ApiError(409, "PROMO_ALREADY_USED", "优惠码已使用")
        account["usedPromos"].add(code)
        created, expires = self.grant(account, "promo", promo["trafficGb"] * GB, promo["validDays"])
        return {"code": code, "trafficGb": promo["trafficGb"], "bonusBytes": str(promo["trafficGb"] * GB),
                "validDays": promo["validDays"], "expiresAt": iso(expires), "subscriptionCreated": created}

    def api_traffic_report(self, query, body, auth, base):
        """POST"""
        account = self.account_for(auth)
        if body.get("nodeId") not in {n["id"] for n in self.nodes}:
            raise ApiError(400, "UNKNOWN_NODE", "未知节点")
        sub = account["subscription"] or self.fail(404, "NO_SUBSCRIPTION", "暂无订阅")
        sub["trafficUsed"] += max(0, int(body.get("bytes_up", 0))) + max(0, int(body.get("bytes_down", 0)))
        usage = self.usage(account)
        return {"trafficUsed": usage["trafficUsed"], "trafficLimit": usage["trafficLimit"], "remaining": usage["trafficRemaining"]}

    def api_announcements(self, query, body, auth, base):
        """GET"""
        channel, kind = query.get("channel", [None])[0], query.get("type", [None])[0]
        found = [a for a in SEED["announcements"] if channel in (None, a["channel"]) and kind in (None, a["type"])]
        found.sort(key=lambda a: a["publishedAt"], reverse=True)
        return found[:int(query.get("limit", ["20"])[0])]

    def api_announcements_latest(self, query, body, auth, base):
        """GET"""
        found = self.api_announcements(dict(query, limit=["1"]), body, auth, base)
        return found[0] if found else None


class Handler(BaseHTTPRequestHandler):
    service = None

    def serve(self, method):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}") if method == "POST" else {}
            base = f"http://{self.headers.get('Host')}"
            status, data, envelope = self.service.handle(method, url.path, parse_qs(url.query), body,
                                                         self.headers.get("Authorization"), base)
            payload = {"success": True, "data": data} if envelope else data
        except ApiError as e:
            status, payload = e.status, {"success": False, "error": {"code": e.code, "message": e.message}}
        raw = payload if isinstance(payload, str) else json.dumps(payload, ensure_ascii=False)
        out = raw.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8" if isinstance(payload, str) else "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--access-ttl", type=float, default=900, help="access token lifetime in seconds")
    args = parser.parse_args()
    Handler.service = Service(args.access_ttl)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"READY {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
