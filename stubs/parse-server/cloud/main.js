/**
 * Cloud code of the app's Parse Server, written from the app's callers: the SMS code sent when a
 * phone number is saved, verifyCode / refreshTokens (the Firebase custom token), userSearch,
 * blockUser, deleteGroup, uploadGroupProfile, and the copies of users and contacts that the app
 * reads from the Firebase tree. Chat data is changed through the Firebase stand-in's REST API
 * (FIREBASE_REST_URL). The SMS gateway is a stand-in: each message is one JSON line appended to
 * SMS_LOG.
 */
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const SMS_LOG = process.env.SMS_LOG || path.join(__dirname, '..', 'sms.log');
const FIREBASE_REST_URL = (process.env.FIREBASE_REST_URL || 'http://127.0.0.1:9000').replace(/\/$/, '');
const IMAGE_DIR = process.env.IMAGE_DIR || path.join(__dirname, '..', 'run', 'images');
const PUBLIC_URL = process.env.PARSE_PUBLIC_URL || 'http://localhost:1337';
const TOKEN_LIFETIME_S = 3600;
const MASTER = { useMasterKey: true };

// ---- helpers -------------------------------------------------------------------------------

function requireUser(request) {
  if (!request.user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Sign in first.');
  }
  return request.user;
}

function base64url(text) {
  return Buffer.from(text).toString('base64').replace(/=+$/, '').replace(/\+/g, '-').replace(/\//g, '_');
}

/**
 * The Firebase custom token the Firebase Auth stand-in accepts: an unsigned JWT whose uid is the
 * Parse objectId, so database paths and task user ids agree.
 */
function firebaseToken(userId) {
  const now = Math.floor(Date.now() / 1000);
  const header = base64url(JSON.stringify({ alg: 'none', typ: 'JWT' }));
  const payload = base64url(JSON.stringify({ uid: userId, iat: now, exp: now + TOKEN_LIFETIME_S }));
  return `${header}.${payload}.`;
}

/** C(c): private chats live under v1/p-chats, the others under v1/chats. */
function chatPath(chatId) {
  return (chatId.startsWith('private') ? 'v1/p-chats/' : 'v1/chats/') + chatId;
}

/** One Realtime Database REST call; resolves to the parsed JSON body. */
async function firebase(method, dbPath, value) {
  const init = { method, signal: AbortSignal.timeout(5000) };
  if (value !== undefined) {
    init.headers = { 'Content-Type': 'application/json' };
    init.body = JSON.stringify(value);
  }
  const response = await fetch(`${FIREBASE_REST_URL}/${dbPath}.json`, init);
  const text = await response.text();
  if (!response.ok) {
    throw new Error(`Firebase ${method} ${dbPath}: ${response.status} ${text}`);
  }
  return text ? JSON.parse(text) : null;
}

/** For the functions whose whole job is the Firebase change: a failure is the caller's error. */
async function firebaseOrFail(method, dbPath, value) {
  try {
    return await firebase(method, dbPath, value);
  } catch (e) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, `Chat data unavailable: ${e.message}`);
  }
}

/** For copies the app may read later: with no app (and so no Firebase) running, skip them. */
async function firebaseQuietly(method, dbPath, value) {
  try {
    await firebase(method, dbPath, value);
  } catch (e) {
    console.log(`Skipped Firebase ${method} ${dbPath}: ${e.message}`);
  }
}

/** Copies the profile fields the app reads at v1/users/<id> (it never writes them). */
function mirrorUser(user) {
  const large = user.get('profileLargeURL') || null;
  return firebaseQuietly('PATCH', `v1/users/${user.id}`, {
    fullName: user.get('fullName') || '',
    firstName: user.get('firstName') || null,
    lastName: user.get('lastName') || null,
    profileURL: large,
    thumbnailURL: user.get('profileThumbnailURL') || large,
  });
}

/** The chat's member ids (keys of C(c)/members); the caller must be one of them. */
async function chatMembers(chatId, user) {
  const members = await firebaseOrFail('GET', `${chatPath(chatId)}/members`);
  const ids = members ? Object.keys(members) : [];
  if (ids.indexOf(user.id) < 0) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Not a member of this group.');
  }
  return ids;
}

function escapeRegex(text) {
  return text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
}

// ---- _User: phone verification and the Firebase copy ----------------------------------------

Parse.Cloud.beforeSave(Parse.User, (request) => {
  const user = request.object;
  const changed = user.dirtyKeys();
  if (!request.master && (changed.includes('smsVerified') || changed.includes('tokens'))) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'smsVerified and tokens are set by the server.');
  }
  const facebook = (user.get('authData') || {}).facebook;
  if (!request.original && facebook && !user.get('firstName')) {
    // The profile a Facebook account gives on sign-up, stood in for by its id: "ann-lee" is Ann Lee.
    const names = String(facebook.id).split(/[-_.\s]+/).filter(Boolean)
        .map((word) => word.charAt(0).toUpperCase() + word.slice(1));
    user.set('firstName', names[0] || 'Facebook');
    user.set('lastName', names.slice(1).join(' ') || 'User');
  }
  if (user.dirtyKeys().some((key) => key === 'firstName' || key === 'lastName')) {
    user.set('fullName', [user.get('firstName'), user.get('lastName')].filter(Boolean).join(' '));
  }
  if (changed.includes('profileLargeURL')) {
    user.set('profileThumbnailURL', user.get('profileLargeURL'));
  }
  if (changed.includes('phoneNumber') && !request.master) {
    // A new (or re-sent) number must be verified again; afterSave sends the code.
    user.set('smsVerified', false);
    request.context.sendSmsCode = !!user.get('phoneNumber');
  }
});

Parse.Cloud.afterSave(Parse.User, async (request) => {
  const user = request.object;
  if (request.context && request.context.sendSmsCode) {
    await sendSmsCode(user);
  }
  await mirrorUser(user);
  await touchContactEntries(user);
});

Parse.Cloud.afterLogin((request) => mirrorUser(request.object));

/**
 * A saved user's entry in each of their contacts' lists (v1/users/<contact>/contacts/<user>, only
 * where it exists) gets the save's time: the contacts' apps read the keys only and refetch the
 * user whose entry changed.
 */
async function touchContactEntries(user) {
  const time = Date.now();
  try {
    const contacts = await firebase('GET', `v1/users/${user.id}/contacts`);
    await Promise.all(Object.keys(contacts || {}).map(async (contactId) => {
      const entry = `v1/users/${contactId}/contacts/${user.id}`;
      if (await firebase('GET', entry) !== null) {
        await firebase('PUT', entry, time);
      }
    }));
  } catch (e) {
    console.log(`Skipped the contact entries of ${user.id}: ${e.message}`);
  }
}

/** Keeps one code per user for the number just saved and "sends" it. */
async function sendSmsCode(user) {
  const phoneNumber = user.get('phoneNumber');
  const code = String(crypto.randomInt(0, 10000)).padStart(4, '0');
  let verification = await new Parse.Query('PhoneVerification').equalTo('user', user).first(MASTER);
  if (!verification) {
    verification = new Parse.Object('PhoneVerification');
    verification.set('user', user);
    verification.setACL(new Parse.ACL());
  }
  verification.set('phoneNumber', phoneNumber);
  verification.set('code', code);
  await verification.save(null, MASTER);
  sendSms(phoneNumber, `Your verification code is ${code}`);
}

/** The SMS gateway stand-in. */
function sendSms(to, text) {
  fs.appendFileSync(SMS_LOG, JSON.stringify({ to, text, time: new Date().toISOString() }) + '\n');
}

// ---- verifyCode / refreshTokens --------------------------------------------------------------

/**
 * verifyCode {code}: checks the code sent to the caller's number, marks the user verified and
 * gives them a UserTokens object holding a Firebase custom token.
 */
Parse.Cloud.define('verifyCode', async (request) => {
  const user = requireUser(request);
  await user.fetch(MASTER);
  const code = String(request.params.code || '');
  const verification = await new Parse.Query('PhoneVerification').equalTo('user', user).first(MASTER);
  if (!verification || verification.get('phoneNumber') !== user.get('phoneNumber')
      || verification.get('code') !== code) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'Invalid verification code.');
  }
  let tokens = user.get('tokens');
  if (tokens) {
    await tokens.fetch(MASTER);
  } else {
    tokens = new Parse.Object('UserTokens');
    tokens.set('user', user);
    const acl = new Parse.ACL();
    acl.setReadAccess(user.id, true);
    tokens.setACL(acl);
  }
  tokens.set('firebaseAuthToken', firebaseToken(user.id));
  await tokens.save(null, MASTER);
  user.set('smsVerified', true);
  user.set('tokens', tokens);
  await user.save(null, MASTER);
  await verification.destroy(MASTER);
  return 'verified';
});

/** refreshTokens {tokens: UserTokens id}: a new Firebase token for a verified caller. */
Parse.Cloud.define('refreshTokens', async (request) => {
  const user = requireUser(request);
  await user.fetch(MASTER);
  const tokens = user.get('tokens');
  if (!user.get('smsVerified') || !tokens || tokens.id !== request.params.tokens) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'No tokens to refresh.');
  }
  tokens.set('firebaseAuthToken', firebaseToken(user.id));
  await tokens.save(null, MASTER);
  return 'refreshed';
});

// ---- userSearch ------------------------------------------------------------------------------

/**
 * userSearch {q, skip, limit}: users other than the caller whose full, first or last name
 * contains q (any case), by full name, one page.
 */
Parse.Cloud.define('userSearch', async (request) => {
  const user = requireUser(request);
  const q = String(request.params.q || '').trim();
  if (!q) {
    return [];
  }
  const pattern = escapeRegex(q);
  const byName = ['fullName', 'firstName', 'lastName'].map(
      (field) => new Parse.Query(Parse.User).matches(field, pattern, 'i'));
  const query = Parse.Query.or(...byName);
  query.notEqualTo('objectId', user.id);
  query.ascending('fullName');
  query.skip(Math.max(0, parseInt(request.params.skip, 10) || 0));
  query.limit(Math.min(100, Math.max(1, parseInt(request.params.limit, 10) || 20)));
  return query.find({ sessionToken: user.getSessionToken() });
});

// ---- FriendRequest: contacts and blocking -----------------------------------------------------

function requestBetween(fromId, toId) {
  return new Parse.Query('FriendRequest').equalTo('fromUserID', fromId).equalTo('toUserID', toId);
}

Parse.Cloud.beforeSave('FriendRequest', async (request) => {
  const friendRequest = request.object;
  if (friendRequest.isNew() && !request.master) {
    const blocked = await requestBetween(friendRequest.get('toUserID'), friendRequest.get('fromUserID'))
        .equalTo('status', 'blocked').first(MASTER);
    if (blocked) {
      throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'This user is not available.');
    }
  }
});

/** An accepted request makes the two users each other's contacts (v1/users/<u>/contacts). */
Parse.Cloud.afterSave('FriendRequest', async (request) => {
  const friendRequest = request.object;
  if (friendRequest.get('status') !== 'accepted') {
    return;
  }
  const from = friendRequest.get('fromUserID');
  const to = friendRequest.get('toUserID');
  const users = await new Parse.Query(Parse.User).containedIn('objectId', [from, to]).find(MASTER);
  await Promise.all(users.map(mirrorUser));
  await firebaseQuietly('PUT', `v1/users/${from}/contacts/${to}`, true);
  await firebaseQuietly('PUT', `v1/users/${to}/contacts/${from}`, true);
});

Parse.Cloud.afterDelete('FriendRequest', async (request) => {
  const friendRequest = request.object;
  if (friendRequest.get('status') === 'accepted') {
    await firebaseQuietly('DELETE', `v1/users/${friendRequest.get('fromUserID')}/contacts/${friendRequest.get('toUserID')}`);
    await firebaseQuietly('DELETE', `v1/users/${friendRequest.get('toUserID')}/contacts/${friendRequest.get('fromUserID')}`);
  }
});

/**
 * blockUser {userID}: a FriendRequest from the caller to that user with status "blocked" (the
 * blocked list reads it), no requests the other way, and no contact either way. Returns "blocked".
 */
Parse.Cloud.define('blockUser', async (request) => {
  const user = requireUser(request);
  const otherId = String(request.params.userID || '');
  if (!otherId || otherId === user.id) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'Nobody to block.');
  }
  const other = await new Parse.Query(Parse.User).get(otherId, MASTER);
  let block = await requestBetween(user.id, otherId).first(MASTER);
  if (!block) {
    block = new Parse.Object('FriendRequest');
    block.set('fromUser', user);
    block.set('fromUserID', user.id);
    block.set('toUser', other);
    block.set('toUserID', otherId);
    const acl = new Parse.ACL();
    for (const id of [user.id, otherId]) {
      acl.setReadAccess(id, true);
      acl.setWriteAccess(id, true);
    }
    block.setACL(acl);
  }
  block.set('status', 'blocked');
  await block.save(null, MASTER);
  const incoming = await requestBetween(otherId, user.id).find(MASTER);
  await Parse.Object.destroyAll(incoming, MASTER);
  await firebaseQuietly('DELETE', `v1/users/${user.id}/contacts/${otherId}`);
  await firebaseQuietly('DELETE', `v1/users/${otherId}/contacts/${user.id}`);
  return 'blocked';
});

// ---- groups ------------------------------------------------------------------------------------

/**
 * deleteGroup {groupID}: takes the group off every member's lists (users/<u>/groups,
 * users/<u>/threads, location access) and removes the chat itself.
 */
Parse.Cloud.define('deleteGroup', async (request) => {
  const user = requireUser(request);
  const chatId = String(request.params.groupID || '');
  if (!chatId) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'groupID is missing.');
  }
  const members = await chatMembers(chatId, user);
  for (const member of members) {
    await firebaseOrFail('DELETE', `v1/users/${member}/groups/${chatId}`);
    await firebaseOrFail('DELETE', `v1/users/${member}/threads/${chatId}`);
    await firebaseOrFail('DELETE', `v1/users/${member}/location/access/${chatId}`);
  }
  await firebaseOrFail('DELETE', chatPath(chatId));
  return 'deleted';
});

/**
 * uploadGroupProfile {chatID, image}: stores the base64 JPEG where /images serves it and puts
 * its URL in the chat's info (largeURL, thumbnailURL).
 */
Parse.Cloud.define('uploadGroupProfile', async (request) => {
  const user = requireUser(request);
  const chatId = String(request.params.chatID || '');
  const image = Buffer.from(String(request.params.image || ''), 'base64');
  if (!chatId || image.length === 0) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'chatID and image are required.');
  }
  await chatMembers(chatId, user);
  const name = `${chatId.replace(/[^A-Za-z0-9_-]/g, '_')}-${Date.now()}.jpg`;
  fs.mkdirSync(IMAGE_DIR, { recursive: true });
  fs.writeFileSync(path.join(IMAGE_DIR, name), image);
  const url = `${PUBLIC_URL}/images/${name}`;
  await firebaseOrFail('PATCH', `${chatPath(chatId)}/info`, { largeURL: url, thumbnailURL: url });
  return url;
});
