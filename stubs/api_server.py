#!/usr/bin/env python3
"""Stand-in for the shop's server, written for this project (it is not the real server).

Answers the calls the app makes from stubs/shop.json, kept in memory while it runs.
Run: python3 stubs/api_server.py [port]   (default 8080, bound to 127.0.0.1)
"""
import base64, hashlib, html, json, math, os, random, re, struct, sys, threading, time, zlib
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'shop.json'), encoding='utf-8') as fh:
    DB = json.load(fh)
LOCK = threading.Lock()
CAPTCHAS = {}  # token value -> (expected code, payment id); one use each
FEEDBACK = []
NO_CAPTCHA = {'bank_mandiri', 'bank_bca', 'bank_bni', 'bank_bri', 'bank_jatim', 'bank_muamalat', 'bank_danamon'}
STATES = {'success': ('Sukses', 'is_success'), 'waiting': ('Menunggu Pembayaran', 'is_waiting_payment'),
          'process': ('Diproses', 'is_in_process'), 'failed': ('Gagal', ''), 'cancelled': ('Dibatalkan', '')}
FLAGS = ('is_success', 'is_in_process', 'is_waiting_payment', 'is_refund', 'is_expired')
STEPS = [('pending', 'Menunggu penjemputan kurir'), ('picked_up', 'Paket diambil kurir'),
         ('in_transit', 'Paket dalam perjalanan'), ('delivered', 'Paket diterima')]
FMT = '%Y-%m-%d %H:%M'
# 3x5 pixel font: five rows of three bits (4 = left, 1 = right), one octal digit per row
FONT = dict(zip('2345679ACEFHKLPRTUX', '71747 71717 55711 74717 74757 71222 75717 25755 34443 74647 '
                '74644 55755 55655 44447 65644 65655 72222 55557 55255'.split()))


class Fail(Exception):
    pass


def rp(n):
    return 'Rp ' + f'{n:,}'.replace(',', '.')


def mask(phone):
    return phone[:4] + '****' + phone[-4:]


def grams(w):  # as the app shows weights: 999 gr, 1250 -> 1.3 kg
    return f'{w} gr' if w < 1000 else f'{math.floor(w / 100 + .5) / 10} kg'


def find(items, key):
    return next((x for x in items if str(x['id']) == str(key)), None)


def need(f, key, label):
    value = f.get(key, '').strip()
    if not value:
        raise Fail(label + ' wajib diisi')
    return value


def num(f, key, default=None):
    value = f.get(key) or default
    if value is None:
        raise Fail(key + ' wajib diisi')
    try:
        return int(value)
    except ValueError:
        raise Fail(f'{key} tidak valid') from None


def ok(message, **extra):
    return dict(success=True, message=message, **extra)


def voucher_of(f, key='id'):
    v = find(DB['vouchers'], num(f, key))
    if not v:
        raise Fail('Produk tidak ditemukan')
    return v


def trx_of(f, key='id'):
    t = find(DB['transactions'], num(f, key))
    if not t:
        raise Fail('Transaksi tidak ditemukan')
    return t


def paged(rows, p):
    if p < 1:
        raise Fail('Halaman tidak valid')
    return {'success': True, 'results': rows[(p - 1) * 10:p * 10], 'pages': math.ceil(len(rows) / 10)}


def voucher_json(v, url):
    imgs = [url(i) for i in v.get('images', [])]
    return {'id': v['id'], 'code': v['code'], 'name': v['name'],
            'image_thumbnail': imgs[0] if imgs else url(f"/assets/{v['product']}.png"),
            'price': v['price'], 'price_str': rp(v['price']), 'shipping': int('from' in v),
            'shipping_from': v['from']['city'] if 'from' in v else '', 'weight': v.get('weight', 0),
            'min_qty': v.get('min', 1), 'max_qty': v.get('max', 1), 'product_id': v['product'],
            'provider': {'id': v['provider'], 'name': DB['providers'][str(v['provider'])]}}


def trx_json(t, url):
    v = find(DB['vouchers'], t['voucher'])
    p = find(DB['products'], v['product'])
    pay = find(DB['payments'], t['payment'])
    qty, (status, flag) = t['qty'], STATES[t['state']]
    total = v['price'] * qty
    r = {'id': t['id'], 'image': url(v['images'][0]) if 'images' in v else '',
         'product': {'id': p['id'], 'name': p['name']},
         'provider': {'id': v['provider'], 'name': DB['providers'][str(v['provider'])]},
         'voucher': {'id': v['id'], 'name': v['name']}, 'weight': grams(v['weight'] * qty) if 'weight' in v else '',
         'payment': {'id': pay['id'], 'logo': url(pay['logo']) if pay['logo'] else '', 'name': pay['name']},
         'customer_id': t['customer_id'], 'phone': t['phone'], 'quantity': qty, 'original_amount': rp(total),
         'date': t['date'], 'status': status, 'sn': t.get('sn', ''), 'shipping': False, 'expired_time':
         (datetime.strptime(t['date'], FMT) + timedelta(days=1)).strftime(FMT) if t['state'] == 'waiting' else ''}
    r.update((k, k == flag) for k in FLAGS)
    if 'status_info' in t:
        r['status_info'] = t['status_info']
    if t['state'] == 'waiting' and 'account' in pay:
        r['bank_account'] = dict(zip(('account', 'name'), pay['account']))
    if 'shipping' in t:
        c = DB['courier']
        cost = c['per_kg'] * math.ceil(v['weight'] * qty / 1000)
        total += cost
        r['shipping'] = dict(t['shipping'], **{'from': v['from'], 'to': dict(DB['account']['address'], phone=t['phone']),
                             'courier': {'id': c['id'], 'name': c['name'], 'cost': rp(cost), 'etd': c['etd']}})
    r['price_str'] = rp(total)
    if t.get('ppob'):
        r['ppob_product'] = dict(voucher_json(v, url), description=v.get('desc', ''))
    if 'receipt' in t:
        r['receipt'] = dict(t['receipt'], date=t['date'])
    if 'content_details' in t:
        r['content_details'] = t['content_details']
    return r


def listing(kind, keys):
    def block(q, url):
        me = mask(DB['account']['phone'])
        rows = [dict(zip(keys, row), is_user=row[1] == me) for row in DB[kind].get(str(voucher_of(q)['id']), [])]
        return paged(rows, num(q, 'page', 1))
    return block


def b_product_details(q, url):
    v = voucher_of(q)
    return {'success': True, 'results': dict(
        voucher_json(v, url), images=[url(i) for i in v.get('images', [])], description=v.get('desc', ''),
        total_transactions=len(DB['buyers'].get(str(v['id']), [])), total_reviews=len(DB['reviews'].get(str(v['id']), [])))}


def b_testimonial(q, url):
    t = trx_of(q, 'transaction_id')
    m = t.get('testimonial')
    return {'success': True, 'results': dict(m, name=DB['account']['name'], phone=mask(t['phone']),
                                             date=time.strftime(FMT, time.localtime(m['timestamp']))) if m else False}


def b_transactions(q, url):
    rows = [trx_json(t, url) for t in sorted(DB['transactions'], key=lambda t: (t['date'], t['id']), reverse=True)]
    return paged([{'id': r['id'], 'product': r['product']['name'], 'voucher': r['voucher']['name'],
                   'price_str': r['price_str'], 'status': r['status'], 'date': r['date']} for r in rows],
                 num(q, 'page', 1))


def b_vouchers(q, url):
    pid, prov = q.get('product_id', ''), q.get('provider_id', '')
    if not find(DB['products'], pid):
        raise Fail('Produk tidak ditemukan')
    return {'success': True, 'results': [voucher_json(v, url) for v in DB['vouchers']
                                         if v['product'] == pid and prov in ('', str(v['provider']))]}


def b_payment_captcha(q, url):
    pay = find(DB['payments'], q.get('payment', ''))
    if not pay or not pay['enabled']:
        raise Fail('Metode pembayaran tidak tersedia')
    code = ''.join(random.choice(list(FONT)) for _ in range(random.randint(4, 5)))
    value = os.urandom(8).hex()
    CAPTCHAS[value] = (code, pay['id'])
    return {'success': True, 'results': {
        'token': base64.b64encode(f'captcha_id:{value}'.encode()).decode(),
        'captcha': 'data:image/png;base64,' + base64.b64encode(captcha_png(code)).decode()}}


BLOCKS = {
    'recaptcha_key': lambda q, url: {'success': True, 'result': DB['recaptcha_key']},
    'print_logo': lambda q, url: {'success': True, 'result': DB['print_logo']},
    'account': lambda q, url: {'success': True, 'results': dict(
        {k: v for k, v in DB['account'].items() if k != 'address'}, balance_str=rp(DB['account']['balance']))},
    'payments': lambda q, url: {'success': True, 'results': [
        {k: p[k] for k in ('id', 'name', 'enabled')} for p in DB['payments']]},
    'products': lambda q, url: {'success': True, 'results': DB['products']},
    'product_details': b_product_details,
    'voucher_reviews': listing('reviews', ('name', 'phone', 'message', 'date')),
    'voucher_transactions': listing('buyers', ('name', 'phone', 'customer_id', 'date')),
    'testimonial': b_testimonial,
    'transaction_details': lambda q, url: {'success': True, 'results': trx_json(trx_of(q), url)},
    'transactions': b_transactions,
    'vouchers': b_vouchers,
    'payment_captcha': b_payment_captcha,
}


def api_get(f, url):
    blocks = {}  # requests[0]=account -> {'account': {}}; requests[x][id]=5 -> {'x': {'id': '5'}}
    for key, value in f.items():
        m = re.fullmatch(r'requests\[([^\]]+)\](?:\[([^\]]+)\])?', key)
        if m and m[2]:
            blocks.setdefault(m[1], {})[m[2]] = value
        elif m:
            blocks.setdefault(value if m[1].isdigit() else m[1], {})
    if not blocks:
        raise Fail('Tidak ada permintaan')
    out = {'success': True}
    for name, q in blocks.items():
        try:
            if name not in BLOCKS:
                raise Fail('Permintaan tidak dikenal: ' + name)
            out[name] = BLOCKS[name](q, url)
        except Fail as e:
            out[name] = {'success': False, 'message': str(e)}
    return out


def api_feedback(f, url):
    FEEDBACK.append({'message': need(f, 'message', 'Pesan'), 'invoice_id': f.get('invoice_id', ''), 'time': int(time.time())})
    return ok('Terima kasih, pesan Anda sudah kami terima')


def api_testimonial(f, url):
    t, msg, now = trx_of(f, 'transaction_id'), need(f, 'message', 'Testimoni'), int(time.time())
    if t['state'] != 'success':
        raise Fail('Testimoni hanya untuk transaksi sukses')
    old = t.get('testimonial')
    if old and old['timestamp'] + 2 * 86400 < now:
        raise Fail('Testimoni hanya bisa diubah dalam 2 hari')
    tid = old['id'] if old else 1 + max((x['testimonial']['id'] for x in DB['transactions'] if 'testimonial' in x), default=0)
    t['testimonial'] = {'id': tid, 'message': msg, 'timestamp': now, 'is_published': False}
    return ok('Testimoni berhasil diperbarui' if old else 'Terima kasih atas testimoni Anda')


def api_cancel(f, url):
    t = trx_of(f)
    if t['state'] != 'waiting':
        raise Fail('Transaksi ini tidak dapat dibatalkan')
    t['state'] = 'cancelled'
    return ok(f"Transaksi #{t['id']} telah dibatalkan")


def api_order(f, url):
    v = voucher_of(f, 'voucher_id')
    phone = need(f, 'phone', 'Nomor HP')
    if not re.fullmatch(r'\+?\d{8,15}', phone):
        raise Fail('Nomor HP tidak valid')
    cid, label = f.get('customer_id', '').strip(), find(DB['products'], v['product'])['customer_id_label']
    if label and not cid:
        raise Fail(label + ' wajib diisi')
    qty, lo, hi = num(f, 'quantity'), v.get('min', 1), v.get('max', 1)
    if not lo <= qty <= hi:
        raise Fail(f'Jumlah harus antara {lo} dan {hi}')
    t = {'id': 1 + max(x['id'] for x in DB['transactions']), 'voucher': v['id'], 'customer_id': cid, 'phone': phone,
         'qty': qty, 'payment': DB['order_payment'], 'date': datetime.now().strftime(FMT), 'state': 'waiting'}
    if 'from' in v:
        t['shipping'] = {'awb_number': '', 'delivery_status': 'pending'}
    DB['transactions'].append(t)
    return ok('Pesanan berhasil dibuat, silakan lakukan pembayaran', results={'id': t['id']})


def confirm_payment(pid, tid, f):
    t = find(DB['transactions'], tid)
    if not t:
        raise Fail('Transaksi tidak ditemukan')
    if t['payment'] != pid or not find(DB['payments'], pid)['enabled']:
        raise Fail('Metode pembayaran tidak sesuai')
    if t['state'] != 'waiting':
        raise Fail('Transaksi tidak sedang menunggu pembayaran')
    if pid not in NO_CAPTCHA:
        code, pay = CAPTCHAS.pop(f.get('captcha_id', ''), ('', ''))
        if not code or pay != pid or f.get('captcha', '').strip().upper() != code:
            raise Fail('Kode captcha salah')
    t['state'] = 'process'
    return ok('Konfirmasi diterima, pembayaran sedang kami periksa')


API = {'api/get': api_get, 'api/send-feedback': api_feedback, 'api/send-testimonial': api_testimonial,
       'api/cancel_transaction': api_cancel, 'api/order': api_order}


def png(w, h, pix):  # 8-bit RGB, pix(x, y) -> 3 bytes
    raw = b''.join(b'\0' + b''.join(pix(x, y) for x in range(w)) for y in range(h))
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>2I5B', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def captcha_png(code, s=4):
    ink = set()
    for i, ch in enumerate(code):
        x0, y0 = 8 + 16 * i, random.randint(3, 15)
        for row, bits in enumerate(FONT[ch]):
            for col in range(3):
                if int(bits) >> (2 - col) & 1:
                    ink |= {(x0 + col * s + dx, y0 + row * s + dy) for dx in range(s) for dy in range(s)}
    fg = bytes(random.randint(0, 90) for _ in range(3))
    return png(16 * len(code) + 12, 40, lambda x, y: fg if (x, y) in ink or random.random() < .03
               else bytes([random.randint(200, 250)] * 3))


def html_page(title, body):
    return (f'<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
            f'<title>{title}</title><style>body{{font-family:sans-serif;margin:12px}}th{{text-align:left;padding-right:12px}}'
            f'.done{{color:#2e7d32;font-weight:bold}}</style></head><body><h3>{title}</h3>{body}</body></html>')


def tracking_page(tid, awb):
    t = find(DB['transactions'], tid)
    if not t or 'shipping' not in t or t['shipping']['awb_number'] != awb:
        return None
    v, s = find(DB['vouchers'], t['voucher']), t['shipping']
    cur = [k for k, _ in STEPS].index(s['delivery_status'])
    steps = ''.join(f'<li class="{"done" if i <= cur else ""}">{label}</li>' for i, (_, label) in enumerate(STEPS))
    return html_page(f'Status Pengiriman #{tid}', (
        f"<p>{html.escape(DB['courier']['name'])} &middot; Resi {html.escape(awb or 'belum ada')}</p>"
        f"<p>{html.escape(v['from']['city'])} &rarr; {html.escape(DB['account']['address']['city'])}</p><ol>{steps}</ol>"))


def account_page(tid, url):
    t = find(DB['transactions'], tid)
    if not t:
        return None
    r = trx_json(t, url)
    rows = [('Akun', DB['account']['name']), ('Produk', r['voucher']['name']), ('Nomor HP', r['phone']),
            ('Total', r['price_str']), ('Pembayaran', r['payment']['name']), ('Status', r['status']), ('Tanggal', r['date'])]
    if r['is_waiting_payment']:
        rows.append(('Bayar sebelum', r['expired_time']))
    return html_page(f'Transaksi #{tid}', '<table>' + ''.join(
        f'<tr><th>{a}</th><td>{html.escape(str(b))}</td></tr>' for a, b in rows) + '</table>')


def respond(post, path, f, url):
    if path.startswith('assets/'):  # any image: a solid colour derived from the path
        colour = hashlib.md5(path.encode()).digest()[:3]
        return 200, png(48, 48, lambda x, y: colour), 'image/png'
    m = re.fullmatch(r'status-pengiriman/trx/(\d+)/?(.*)', path)
    n = re.fullmatch(r'akun/riwayat-transaksi/view/(\d+)', path)
    if m or n:
        page = tracking_page(int(m[1]), m[2]) if m else account_page(int(n[1]), url)
        return 200 if page else 404, (page or html_page('Halaman tidak ditemukan', '')).encode(), 'text/html; charset=utf-8'
    m = re.fullmatch(r'payment/([\w-]+)/trx/(\d+)', path)
    call = (lambda f, url: confirm_payment(m[1], int(m[2]), f)) if m else API.get(path)
    if not call:
        return 404, b'Not found\n', 'text/plain'
    if not post:
        return 405, b'Use POST\n', 'text/plain'
    try:
        out = call(f, url)
    except Fail as e:
        out = {'success': False, 'message': str(e)}
    return 200, json.dumps(out, ensure_ascii=False).encode(), 'application/json; charset=utf-8'


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_any(False)

    def do_POST(self):
        self.handle_any(True)

    def handle_any(self, post):
        size = int(self.headers.get('Content-Length') or 0)
        form = dict(parse_qsl(self.rfile.read(size).decode('utf-8', 'replace'), keep_blank_values=True))
        base = 'http://' + (self.headers.get('Host') or f'127.0.0.1:{self.server.server_port}')
        path = re.sub('/+', '/', unquote(urlsplit(self.path).path)).strip('/')
        with LOCK:
            code, body, ctype = respond(post, path, form, lambda p: base + p if p.startswith('/') else p)
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_request(self, code='-', size='-'):
        sys.stderr.write(f'{self.command} {self.path} {code}\n')


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f'Shop stand-in on http://127.0.0.1:{port}/', file=sys.stderr)
    try:
        ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
    except KeyboardInterrupt:
        pass
