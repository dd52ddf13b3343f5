// 后端替身（stub）：代替餐厅后端（REST + WebSocket，同一端口）和 TTS 服务，只供本地运行与试用。
// 状态来自启动时给出的 JSON 数据文件（用户与门店、各门店的已到店包厢和催菜记录、最新版本），保存在内存中。
// 扫码登录是简单的替身：generateQRCode 给出本服务的一个网址，手机“扫码”即打开（curl）该网址，确认登录并发放 token。
// 用法：node server.js [数据文件] ，端口取环境变量 PORT（默认 8000），只监听 127.0.0.1。
'use strict';

const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const { execFile } = require('child_process');
const { WebSocketServer } = require('ws');

const PORT = Number(process.env.PORT || 8000);
const HOST = '127.0.0.1';
const BASE = `http://${HOST}:${PORT}`;
const QR_EXPIRE_SECONDS = 90;

const data = JSON.parse(fs.readFileSync(process.argv[2] || path.join(__dirname, 'data.json'), 'utf8'));
const scans = new Map(); // scanId -> {expireAt, status, token, userId}
const tokens = new Map(); // token -> userId
const sockets = new Map(); // storeId -> Set<WebSocket>
let nextUrgeId = Math.max(0, ...data.stores.flatMap((s) => s.urges.map((u) => u.id))) + 1;

function send(res, status, body) {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(body));
}
const ok = (res, value) => send(res, 200, { code: 200, msg: '操作成功', data: value });
const fail = (res, status, msg) => send(res, status, { code: status, msg, data: null });

function pad(n) {
    return String(n).padStart(2, '0');
}
function now() {
    const d = new Date();
    return `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
}

function userOf(req) {
    const auth = req.headers.authorization || '';
    return auth.startsWith('Bearer ') ? tokens.get(auth.slice(7)) : undefined;
}
function storeOf(userId, storeId) {
    const user = data.users.find((u) => u.id === userId);
    return user && user.storeIds.includes(storeId) ? data.stores.find((s) => s.id === storeId) : undefined;
}
function liveScan(scanId) {
    const scan = scans.get(scanId);
    return scan && (scan.status === 'success' || scan.expireAt > Date.now()) ? scan : undefined;
}

function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => {
            try {
                resolve(JSON.parse(Buffer.concat(chunks).toString('utf8') || '{}'));
            } catch (e) {
                reject(e);
            }
        });
    });
}

// 用 Debian 的 espeak-ng（普通话）合成语音，返回 WAV
function speak(text) {
    const file = path.join(os.tmpdir(), `tts-${crypto.randomUUID()}.wav`);
    return new Promise((resolve, reject) => {
        execFile('espeak-ng', ['-v', 'cmn', '-w', file, '--', text], (err) => {
            if (err) return reject(err);
            const audio = fs.readFileSync(file);
            fs.unlinkSync(file);
            resolve(audio);
        });
    });
}

async function handle(req, res) {
    const url = new URL(req.url, BASE);
    const q = url.searchParams;
    const route = `${req.method} ${url.pathname}`;

    if (route === 'GET /version/latest') {
        return ok(res, data.version);
    }
    if (route === 'GET /scanLogin/generateQRCode') {
        const scanId = crypto.randomBytes(8).toString('hex');
        scans.set(scanId, { expireAt: Date.now() + QR_EXPIRE_SECONDS * 1000, status: 'waiting' });
        const qrCodeContent = `${BASE}/scanLogin/scan?scanId=${scanId}`;
        console.log(`[二维码] ${qrCodeContent}`);
        return ok(res, { qrCodeContent, scanId, expireTime: QR_EXPIRE_SECONDS });
    }
    if (route === 'GET /scanLogin/scan') {
        // 手机扫码后打开的网址：确认登录（userId 可选，默认数据文件中的第一个用户）
        const scan = liveScan(q.get('scanId'));
        const userId = Number(q.get('userId') || data.users[0].id);
        if (!scan || scan.status !== 'waiting') return fail(res, 404, '二维码无效或已过期');
        if (!data.users.some((u) => u.id === userId)) return fail(res, 404, '用户不存在');
        const token = crypto.randomBytes(16).toString('hex');
        tokens.set(token, userId);
        Object.assign(scan, { status: 'success', token, userId });
        console.log(`[登录] 用户 ${userId} 已确认扫码 ${q.get('scanId')}`);
        return ok(res, { status: 'success', userId });
    }
    if (route === 'GET /scanLogin/checkLoginStatus') {
        const scan = liveScan(q.get('scanId'));
        if (!scan) return ok(res, null);
        return ok(res, scan.status === 'success'
            ? { status: 'success', token: scan.token, userId: scan.userId }
            : { status: 'waiting' });
    }
    if (route === 'POST /urgeDish') {
        // 服务员一侧：新增走菜（1）或催菜（2）事件，并推送给该门店的看板
        const body = await readBody(req);
        const store = data.stores.find((s) => s.id === Number(body.storeId));
        if (!store) return fail(res, 404, '门店不存在');
        if (!['1', '2'].includes(String(body.urgeType)) || !body.roomName) return fail(res, 400, '参数错误');
        const room = store.rooms.find((r) => r.roomName === body.roomName);
        const urge = {
            id: nextUrgeId++,
            storeId: store.id,
            reservationsId: room ? room.id : null,
            roomName: body.roomName,
            dishName: body.dishName || '',
            urgeType: String(body.urgeType),
            urgeStaffName: body.urgeStaffName || '',
            createTime: now(),
            processed: 0,
        };
        store.urges.unshift(urge);
        for (const ws of sockets.get(store.id) || []) ws.send(JSON.stringify(urge));
        console.log(`[事件] 门店 ${store.id}: ${JSON.stringify(urge)}`);
        return ok(res, urge);
    }
    if (route === 'POST /v1/audio/speech') {
        const body = await readBody(req);
        if (typeof body.input !== 'string' || !body.input) return fail(res, 400, '缺少 input');
        const audio = await speak(body.input);
        console.log(`[TTS] ${body.input}（${audio.length} 字节）`);
        res.writeHead(200, { 'Content-Type': 'audio/wav' });
        return res.end(audio);
    }

    const userId = userOf(req);
    if (route === 'GET /scanLogin/getUserTenants') {
        if (userId === undefined || userId !== Number(q.get('userId'))) return fail(res, 401, '未登录');
        const user = data.users.find((u) => u.id === userId);
        return ok(res, data.stores.filter((s) => user.storeIds.includes(s.id))
            .map(({ id, storeName, address }) => ({ id, storeName, address })));
    }
    if (route === 'GET /scanLogin/getArrivedRooms' || route === 'GET /urgeDish/latest') {
        if (userId === undefined) return fail(res, 401, '未登录');
        const store = storeOf(userId, Number(q.get('storeId')));
        if (!store) return fail(res, 404, '门店不存在');
        if (route === 'GET /scanLogin/getArrivedRooms') return ok(res, store.rooms);
        return ok(res, store.urges.slice(0, Number(q.get('limit') || 10)));
    }
    return fail(res, 404, '接口不存在');
}

const server = http.createServer((req, res) => {
    handle(req, res).catch((e) => {
        console.error(`[错误] ${req.method} ${req.url}: ${e.message}`);
        fail(res, 500, e.message);
    });
});

// WebSocket /websocket/urgeDish/{storeId}?token=
const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
    const url = new URL(req.url, BASE);
    const match = url.pathname.match(/^\/websocket\/urgeDish\/(\d+)$/);
    const userId = tokens.get(url.searchParams.get('token'));
    const store = match && userId !== undefined ? storeOf(userId, Number(match[1])) : undefined;
    if (!store) {
        socket.end('HTTP/1.1 401 Unauthorized\r\nConnection: close\r\n\r\n');
        return;
    }
    wss.handleUpgrade(req, socket, head, (ws) => {
        if (!sockets.has(store.id)) sockets.set(store.id, new Set());
        sockets.get(store.id).add(ws);
        console.log(`[WebSocket] 门店 ${store.id} 的看板已连接`);
        ws.on('message', () => {}); // 看板的 {"type":"ping"} 心跳
        ws.on('close', () => sockets.get(store.id).delete(ws));
    });
});

server.listen(PORT, HOST, () => console.log(`[后端替身] ${BASE} 已启动`));
