#!/usr/bin/env python3
"""Stand-in for the VPN engines that UwUVpnService starts as a process (the Xray-style core,
CSQTT, Cheburnet), which this machine cannot get. It reads the config file the service wrote
(argument 1), answers on stdout the way the service parses it, and stays up until it is killed.
Each kind takes the TUN descriptor on the config's local socket ("uds") and logs it.
- core: serves the config's HTTP inbound (CONNECT and plain requests) and forwards them directly;
- CSQTT: reports TUNCONF before it takes the TUN;
- Cheburnet: logs that its tunnel domain is up.
Host names resolve only through the hosts file named by WELLENOR_HOSTS (the run's stand-in
server on this machine), so nothing leaves it."""
import json, os, select, signal, socket, sys, threading

hosts = {}
if os.environ.get('WELLENOR_HOSTS') and os.path.isfile(os.environ['WELLENOR_HOSTS']):
    for line in open(os.environ['WELLENOR_HOSTS']):
        parts = line.split()
        for name in parts[1:]:
            hosts[name.lower()] = parts[0]


def resolve(host):
    if host in ('localhost', '127.0.0.1', '::1'):
        return '127.0.0.1'
    if host.lower() in hosts:
        return hosts[host.lower()]
    raise OSError('unknown host ' + host)


def pipe(a, b):
    try:
        while True:
            r, _, _ = select.select([a, b], [], [], 30)
            if not r:
                return
            for s in r:
                data = s.recv(65536)
                if not data:
                    return
                (b if s is a else a).sendall(data)
    except OSError:
        pass
    finally:
        a.close()
        b.close()


def handle(client):
    try:
        head = b''
        while b'\r\n\r\n' not in head:
            chunk = client.recv(4096)
            if not chunk:
                return client.close()
            head += chunk
        line = head.split(b'\r\n', 1)[0].decode()
        method, target, _ = line.split(' ', 2)
        if method == 'CONNECT':
            host, port = target.rsplit(':', 1)
            upstream = socket.create_connection((resolve(host), int(port)), 10)
            client.sendall(b'HTTP/1.1 200 Connection established\r\n\r\n')
            rest = head.split(b'\r\n\r\n', 1)[1]
            if rest:
                upstream.sendall(rest)
        else:
            hostport = target.split('://', 1)[1].split('/', 1)[0]
            host, _, port = hostport.partition(':')
            upstream = socket.create_connection((resolve(host), int(port or 80)), 10)
            upstream.sendall(head.replace(target.encode(), ('/' + target.split('://', 1)[1].partition('/')[2]).encode(), 1))
        pipe(client, upstream)
    except Exception as e:
        print('proxy error: %s' % e, flush=True)
        client.close()


def serve_proxy(port):
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(('127.0.0.1', port))
    server.listen(16)
    print('inbound http-in listening on 127.0.0.1:%d' % port, flush=True)
    while True:
        client, _ = server.accept()
        threading.Thread(target=handle, args=(client,), daemon=True).start()


def receive_tun(s):
    conn, _ = s.accept()
    _, fds, _, _ = socket.recv_fds(conn, 1, 1)
    print('TUN received (fd %s), [ok] connected' % fds, flush=True)


def main():
    config = json.load(open(sys.argv[1]))
    signal.signal(signal.SIGTERM, lambda *_: os._exit(0))
    uds = None
    if config.get('uds'):
        uds = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
        uds.bind('\0' + config['uds'])
        uds.listen(1)
    if '_csqtt' in config:
        c = config['_csqtt']
        print('CSQTT: connecting to %s:%s with %s workers over %s' % (c.get('host'), c.get('port'), config.get('workers'), config.get('transport')), flush=True)
        if uds:
            tun = c.get('tun', '10.66.67.2:77.88.8.8,1.1.1.1')
            print('__CSQTT_EVENT__|CONFIG|' + json.dumps({'config': 'TUNCONF:' + tun}), flush=True)
    elif '_cheburnet' in config:
        print('tunnel domain %s up' % config['_cheburnet'].get('domain'), flush=True)
    else:
        for inbound in config.get('inbounds', []):
            if inbound.get('protocol') == 'http':
                threading.Thread(target=serve_proxy, args=(int(inbound['port']),), daemon=True).start()
        print('core started with %d outbounds and %d routing rules' % (
            len(config.get('outbounds', [])), len(config.get('routing', {}).get('rules', []))), flush=True)
    if uds:
        receive_tun(uds)
    # Stays up until killed, or until the app that started it is gone (its end of stdin closes).
    sys.stdin.read()


if __name__ == '__main__':
    main()
