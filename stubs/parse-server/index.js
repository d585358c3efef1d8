/**
 * Local Parse Server for the app: the real parse-server package on PostgreSQL, with the app's
 * cloud code (cloud/main.js), its classes, a stand-in for Facebook's token check, and the group
 * pictures that cloud code stores, served under /images. Settings come from the environment
 * (start.sh sets them); the app reaches it at http://localhost:1337/parse/.
 */
const path = require('path');
const fs = require('fs');
const express = require('express');
const { ParseServer } = require('parse-server');

const port = parseInt(process.env.PARSE_PORT || '1337', 10);
const runDir = process.env.PARSE_RUN_DIR || path.join(__dirname, 'run');
const imageDir = process.env.IMAGE_DIR || path.join(runDir, 'images');
const publicUrl = process.env.PARSE_PUBLIC_URL || `http://localhost:${port}`;
fs.mkdirSync(imageDir, { recursive: true });
// cloud/main.js reads these
process.env.IMAGE_DIR = imageDir;
process.env.PARSE_PUBLIC_URL = publicUrl;

/** Open to every client; each object's ACL decides. (A class defined here gets no other CLP.) */
const publicClp = {
  get: { '*': true }, find: { '*': true }, count: { '*': true }, create: { '*': true },
  update: { '*': true }, delete: { '*': true }, addField: {}, protectedFields: {},
};
/** Cloud code only, with the master key. */
const masterOnlyClp = {
  get: {}, find: {}, count: {}, create: {}, update: {}, delete: {}, addField: {}, protectedFields: {},
};

/** The classes and fields the app and the cloud code use, with who may do what. */
const schemaDefinitions = [
  {
    className: '_User',
    fields: {
      fullName: { type: 'String' },
      firstName: { type: 'String' },
      lastName: { type: 'String' },
      profileLargeURL: { type: 'String' },
      profileThumbnailURL: { type: 'String' },
      phoneNumber: { type: 'String' },
      countryCode: { type: 'String' },
      smsVerified: { type: 'Boolean' },
      tokens: { type: 'Pointer', targetClass: 'UserTokens' },
    },
    classLevelPermissions: publicClp,
  },
  {
    className: 'FriendRequest',
    fields: {
      fromUser: { type: 'Pointer', targetClass: '_User' },
      fromUserID: { type: 'String' },
      toUser: { type: 'Pointer', targetClass: '_User' },
      toUserID: { type: 'String' },
      status: { type: 'String' },
    },
    // Each request's ACL names both users.
    classLevelPermissions: publicClp,
  },
  {
    // Written by cloud code only; a user may fetch their own (the ACL says whose).
    className: 'UserTokens',
    fields: {
      user: { type: 'Pointer', targetClass: '_User' },
      firebaseAuthToken: { type: 'String' },
    },
    classLevelPermissions: { ...masterOnlyClp, get: { '*': true } },
  },
  {
    // The SMS code last sent to a user's number; cloud code only.
    className: 'PhoneVerification',
    fields: {
      user: { type: 'Pointer', targetClass: '_User' },
      phoneNumber: { type: 'String' },
      code: { type: 'String' },
    },
    classLevelPermissions: masterOnlyClp,
  },
];

/**
 * Stands in for Facebook's check of an access token (the Graph API is out of reach): any
 * authData with an id and a token signs in, as the Facebook sign-in stand-in sends it.
 */
const facebookStandIn = {
  validateAuthData(authData) {
    if (!authData || !authData.id || !authData.access_token) {
      throw new Error('Facebook auth is invalid for this user.');
    }
  },
  validateAppId() {},
};

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@localhost:5432/nelson',
    appId: process.env.PARSE_APP_ID || 'nelson',
    clientKey: process.env.PARSE_CLIENT_KEY || 'nelson-client-key',
    masterKey: process.env.PARSE_MASTER_KEY || 'nelson-master-key',
    serverURL: `http://localhost:${port}/parse`,
    publicServerURL: `${publicUrl}/parse`,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    logsFolder: path.join(runDir, 'logs'),
    auth: { facebook: facebookStandIn },
    // Users read each other's profiles (names, pictures); numbers and tokens stay private.
    enforcePrivateUsers: false,
    protectedFields: { _User: { '*': ['email', 'phoneNumber', 'countryCode', 'tokens'] } },
    protectedFieldsOwnerExempt: true,
    protectedFieldsTriggerExempt: true,
    protectedFieldsSaveResponseExempt: true,
    schema: { definitions: schemaDefinitions, strict: false, lockSchemas: false },
  });
  await server.start();

  const app = express();
  app.use('/images', express.static(imageDir));
  // A returning user's sign-in with authData (the Facebook stand-in) is answered without the
  // user's pointers, which parse-server leaves out of a write's answer; the app reads the tokens
  // pointer from that answer, as the hosted Parse answered it, so it is put back.
  app.post('/parse/users', (req, res, next) => {
    const json = res.json.bind(res);
    res.json = (body) => {
      if (!body || !body.sessionToken || !body.objectId || body.tokens) {
        return json(body);
      }
      new Parse.Query(Parse.User).get(body.objectId, { useMasterKey: true })
        .then((user) => {
          if (user.get('tokens')) {
            body.tokens = user.get('tokens').toPointer();
          }
        }, () => {})
        .then(() => json(body));
      return res;
    };
    next();
  });
  app.use('/parse', server.app);
  const httpServer = app.listen(port, () => {
    console.log(`Parse Server on http://localhost:${port}/parse/`);
  });
  const stop = () => {
    httpServer.close();
    server.handleShutdown().finally(() => process.exit(0));
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
