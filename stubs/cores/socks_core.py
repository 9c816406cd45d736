#!/usr/bin/env python3
"""Stand-in for the proxy cores that the app runs from its native library folder: libxray.so
(`run -config <config.json>`) and libsslocal.so (`-b <host:port> --server-url <ss://...>`).

Not Xray or shadowsocks: no protocol and no encryption. It speaks SOCKS5 (no auth, CONNECT) on
the local address from the config or arguments and relays each CONNECT, whatever its target, to
the node server that the config or server URL names; success only when that server accepts.
"""
import base64
import json
import socket
import sys
import threading
from urllib.parse import unquote, urlparse


def xray_addresses(config_path):
    config = json.load(open(config_path, encoding="utf-8"))
    inbound, outbound = config["inbounds"][0], config["outbounds"][0]
    settings = outbound["settings"]
    server = (settings.get("vnext") or settings.get("servers"))[0]
    return (inbound["listen"], int(inbound["port"])), (server["address"], int(server["port"]))


def sslocal_addresses(args):
    local = args[args.index("-b") + 1]
    url = urlparse(args[args.index("--server-url") + 1].split("#")[0])
    host, port = url.hostname, url.port
    if host is None:  # ss://base64(method:password@host:port)
        body = url.netloc + "=" * (-len(url.netloc) % 4)
        host, _, port = base64.urlsafe_b64decode(body).decode().rpartition("@")[2].rpartition(":")
    return (local.rpartition(":")[0], int(local.rpartition(":")[2])), (unquote(host), int(port))


def read(conn, n):
    data = b""
    while len(data) < n:
        chunk = conn.recv(n - len(data))
        if not chunk:
            raise ConnectionError("client closed")
        data += chunk
    return data


def pipe(src, dst):
    try:
        while data := src.recv(65536):
            dst.sendall(data)
    except OSError:
        pass
    finally:
        for s in (src, dst):
            try:
                s.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass


def handle(client, node):
    try:
        _, methods = read(client, 2)
        read(client, methods)
        client.sendall(b"\x05\x00")
        _, cmd, _, atyp = read(client, 4)
        read(client, {1: 4, 4: 16}.get(atyp) or read(client, 1)[0])
        read(client, 2)
        if cmd != 1:
            client.sendall(b"\x05\x07\x00\x01" + bytes(6))
            return client.close()
        try:
            upstream = socket.create_connection(node, timeout=5)
        except OSError as error:
            print(f"relay to {node[0]}:{node[1]} failed: {error}", flush=True)
            client.sendall(b"\x05\x05\x00\x01" + bytes(6))
            return client.close()
        upstream.settimeout(None)
        client.sendall(b"\x05\x00\x00\x01" + bytes(6))
        threading.Thread(target=pipe, args=(upstream, client), daemon=True).start()
        pipe(client, upstream)
    except (ConnectionError, OSError):
        client.close()


def main(args):
    local, node = xray_addresses(args[args.index("-config") + 1]) if "-config" in args else sslocal_addresses(args)
    server = socket.create_server(local, reuse_port=False)
    print(f"listening on {local[0]}:{local[1]}, relaying to {node[0]}:{node[1]}", flush=True)
    while True:
        client, _ = server.accept()
        threading.Thread(target=handle, args=(client, node), daemon=True).start()


if __name__ == "__main__":
    main(sys.argv[1:])
