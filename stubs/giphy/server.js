/**
 * Stands in for Giphy's REST API (api.giphy.com) for the app's GIF picker: GET
 * /v1/gifs/trending?api_key&limit and /v1/gifs/search?api_key&q&limit&offset over the small
 * catalogue in catalogue.json, answered in Giphy's shape ({data: [{id, title, images:
 * {fixed_height: {url, width, height}}}], pagination, meta}). The images are one-frame GIFs of
 * each entry's colour, made here and served from /media/<id>/200.gif. Port: GIPHY_PORT (1338).
 */
const http = require('node:http');
const path = require('node:path');
const fs = require('node:fs');

const port = parseInt(process.env.GIPHY_PORT || '1338', 10);
const publicUrl = process.env.GIPHY_PUBLIC_URL || `http://localhost:${port}`;
const catalogue = JSON.parse(fs.readFileSync(path.join(__dirname, 'catalogue.json'), 'utf8'));

/**
 * A one-frame GIF of one colour. The LZW data is written uncompressed: a clear code before
 * every two pixels keeps the codes 3 bits wide.
 */
function solidGif(width, height, hex) {
  const rgb = [1, 3, 5].map((i) => parseInt(hex.substr(i, 2), 16));
  const bytes = [];
  let acc = 0;
  let bits = 0;
  const put = (code) => {
    acc |= code << bits;
    bits += 3;
    while (bits >= 8) {
      bytes.push(acc & 0xff);
      acc >>= 8;
      bits -= 8;
    }
  };
  for (let i = 0, n = width * height; i < n; i++) {
    if (i % 2 === 0) put(4); // clear
    put(0); // the one colour
  }
  put(5); // end of information
  if (bits > 0) bytes.push(acc & 0xff);
  const blocks = [];
  for (let i = 0; i < bytes.length; i += 255) {
    const chunk = bytes.slice(i, i + 255);
    blocks.push(chunk.length, ...chunk);
  }
  const le = (v) => [v & 0xff, v >> 8];
  return Buffer.from([
    ...Buffer.from('GIF89a'), ...le(width), ...le(height), 0x80, 0, 0, // 2-entry colour table
    ...rgb, 0, 0, 0,
    0x2c, 0, 0, 0, 0, ...le(width), ...le(height), 0, // image descriptor
    2, ...blocks, 0, // LZW minimum code size, data, block terminator
    0x3b,
  ]);
}

const gifs = new Map();
function gifFor(entry) {
  if (!gifs.has(entry.id)) gifs.set(entry.id, solidGif(entry.width, entry.height, entry.color));
  return gifs.get(entry.id);
}

function toGiphy(entry) {
  return {
    type: 'gif',
    id: entry.id,
    title: entry.title,
    images: {
      fixed_height: {
        url: `${publicUrl}/media/${entry.id}/200.gif`,
        width: String(entry.width),
        height: String(entry.height),
      },
    },
  };
}

/** Every word of q must occur in the title or a tag (any case). */
function search(q) {
  const words = q.toLowerCase().split(/\s+/).filter(Boolean);
  if (words.length === 0) return [];
  return catalogue.filter((entry) => {
    const text = [entry.title, ...entry.tags].join(' ').toLowerCase();
    return words.every((word) => text.includes(word));
  });
}

function page(res, entries, limit, offset) {
  const data = entries.slice(offset, offset + limit).map(toGiphy);
  send(res, 200, {
    data,
    pagination: { total_count: entries.length, count: data.length, offset },
    meta: { status: 200, msg: 'OK', response_id: String(Date.now()) },
  });
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function intParam(params, name, fallback, max) {
  const value = parseInt(params.get(name), 10);
  return Math.min(max, Math.max(0, Number.isNaN(value) ? fallback : value));
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, publicUrl);
  const params = url.searchParams;
  if (req.method !== 'GET') return send(res, 405, { message: 'Method not allowed' });
  if (url.pathname === '/health') return send(res, 200, { status: 'ok' });

  const media = url.pathname.match(/^\/media\/([^/]+)\/200\.gif$/);
  if (media) {
    const entry = catalogue.find((e) => e.id === media[1]);
    if (!entry) return send(res, 404, { message: 'Not found' });
    res.writeHead(200, { 'Content-Type': 'image/gif' });
    return res.end(gifFor(entry));
  }

  if (url.pathname === '/v1/gifs/trending' || url.pathname === '/v1/gifs/search') {
    if (!params.get('api_key')) return send(res, 401, { message: 'No API key found in request' });
    const limit = intParam(params, 'limit', 25, 50);
    const offset = intParam(params, 'offset', 0, 4999);
    const entries = url.pathname.endsWith('trending') ? catalogue : search(params.get('q') || '');
    return page(res, entries, limit, offset);
  }
  send(res, 404, { message: 'Not found' });
});

server.listen(port, () => console.log(`Giphy stand-in on ${publicUrl}/`));
const stop = () => server.close(() => process.exit(0));
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
