#!/usr/bin/env python3
"""Stand-in for the app's outside servers (subscription, update manifest and APK, smart rules,
speed test, exit IP). One HTTPS server on this machine; the run's JVM hosts file points the app's
hard-coded host names here. It does the work from its input:
  - serves the files under --root, looked up as ROOT/<host>/<path> (a NAME.headers file beside a
    file adds its "Key: value" lines as response headers, e.g. Subscription-Userinfo, or a
    Location that makes it a redirect);
  - /__down?bytes=N sends N bytes; /__up counts the bytes it receives;
  - /cdn-cgi/trace, api.ipify.org, ifconfig.me, icanhazip.com and ipwho.is answer with the
    caller's own address.
It stops by itself after --lifetime seconds."""
import argparse, http.server, json, os, ssl, threading, urllib.parse

IP_HOSTS = {'api.ipify.org', 'ifconfig.me', 'icanhazip.com', 'ipwho.is'}


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, code, body, ctype='text/plain', headers=()):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def caller(self):
        ip = self.client_address[0]
        return ip[7:] if ip.startswith('::ffff:') else ip

    def do_GET(self):
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        if url.path == '/__down':
            n = int(query.get('bytes', ['0'])[0])
            self.send_response(200)
            self.send_header('Content-Type', 'application/octet-stream')
            self.send_header('Content-Length', str(n))
            self.end_headers()
            chunk = b'\0' * 65536
            while n > 0:
                self.wfile.write(chunk[:min(n, len(chunk))])
                n -= min(n, len(chunk))
            return
        if url.path == '/cdn-cgi/trace':
            return self.send(200, ('ip=%s\n' % self.caller()).encode())
        if host in IP_HOSTS:
            ip = self.caller()
            if host == 'ipwho.is':
                asked = url.path.strip('/') or ip
                return self.send(200, json.dumps({'ip': asked, 'success': True}).encode(), 'application/json')
            if query.get('format') == ['json']:
                return self.send(200, json.dumps({'ip': ip}).encode(), 'application/json')
            return self.send(200, (ip + '\n').encode())
        path = os.path.normpath(os.path.join(self.server.root, host, url.path.lstrip('/')))
        if not path.startswith(self.server.root + os.sep) or not os.path.isfile(path):
            return self.send(404, b'not found')
        headers = []
        if os.path.isfile(path + '.headers'):
            with open(path + '.headers') as f:
                headers = [tuple(s.strip() for s in line.split(':', 1)) for line in f if ':' in line]
        code = 302 if any(k.lower() == 'location' for k, _ in headers) else 200
        with open(path, 'rb') as f:
            self.send(code, f.read(), 'application/octet-stream', headers)

    do_HEAD = do_GET

    def do_POST(self):
        n = int(self.headers.get('Content-Length') or 0)
        received = 0
        while received < n:
            data = self.rfile.read(min(65536, n - received))
            if not data:
                break
            received += len(data)
        self.send(200, ('received=%d\n' % received).encode())

    def log_message(self, fmt, *args):
        pass


def main():
    p = argparse.ArgumentParser()
    p.add_argument('--root', required=True)
    p.add_argument('--cert', required=True)
    p.add_argument('--key', required=True)
    p.add_argument('--port', type=int, default=443)
    p.add_argument('--lifetime', type=int, default=3600)
    a = p.parse_args()
    server = http.server.ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    server.daemon_threads = True
    server.root = os.path.abspath(a.root)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(a.cert, a.key)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    threading.Timer(a.lifetime, server.shutdown).start()
    server.serve_forever()


if __name__ == '__main__':
    main()
