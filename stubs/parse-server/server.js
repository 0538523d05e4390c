// Local Parse backend of the app: parse-server 8 on PostgreSQL, mounted in express.
// Started by start.sh. Settings come from config.json beside this file; paths in it are
// relative to the repo root.
const fs = require('fs');
const path = require('path');
const config = require('./config.json');
const repoRoot = path.resolve(__dirname, '..', '..');
const fromRoot = p => path.resolve(repoRoot, p);
// Work in the runtime folder: FSFilesAdapter keeps files under ./files, parse-server logs in ./logs.
fs.mkdirSync(fromRoot(config.filesDir), { recursive: true });
process.chdir(path.dirname(fromRoot(config.filesDir)));

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const RecordingPushAdapter = require('./push-adapter');

const api = new ParseServer({
  appId: config.appId,
  clientKey: config.clientKey,
  masterKey: config.masterKey,
  databaseURI: config.databaseURI,
  serverURL: config.serverURL,
  publicServerURL: config.serverURL,
  mountPath: config.mountPath,
  logsFolder: path.resolve('logs'),
  // The app creates Like, Chat, Message, SingleMusic, MusicArray, UserPhoto from the client.
  allowClientClassCreation: true,
  // Hosted Parse let any client upload a ParseFile.
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  filesAdapter: new FSFilesAdapter(),
  // Hosted Parse gave new users a public-read ACL; the app finds other users with _User queries.
  enforcePrivateUsers: false,
  // Only built-in insecure adapters look at this; the custom facebook module works either way.
  enableInsecureAuthAdapters: false,
  // Set to their announced future defaults, only to keep the log free of deprecation warnings.
  encodeParseObjectInCloudFunction: true,
  databaseOptions: { allowPublicExplain: false },
  auth: {
    facebook: { module: require('./facebook-auth-adapter'), appIds: config.facebookAppIds },
  },
  push: { adapter: new RecordingPushAdapter({ pushesFile: fromRoot(config.pushesFile) }) },
  cloud: path.join(__dirname, 'cloud.js'),
  // Cloud code's queries go over HTTP: parse-server's direct access can't route paths with
  // parameters (classes/:className) on the router 2.3 that express 5.2 brings.
  directAccess: false,
});

const app = express();

// Parse.com's "Client Push Enabled" app setting: the app sends pushes from the client
// (ParsePush.sendInBackground: client key + session token, no master key). parse-server only
// takes /push with the master key, so a POST /push carrying a valid session token (checked via
// /users/me) is passed on with the master key added; without one it goes on unchanged and
// parse-server refuses it.
// Also: no GCM/FCM registration happens here, so installations have no deviceToken; unless the
// request filters on deviceToken itself, a no-op deviceToken constraint stops parse-server from
// adding {deviceToken: {$exists: true}}, so the push reaches every matching installation.
app.post(config.mountPath + '/push', express.json({ type: () => true, limit: '1mb' }), async (req, res, next) => {
  try {
    const body = req.body || {};
    if (body.where === undefined && Array.isArray(body.channels)) {
      body.where = { channels: { $in: body.channels } }; // what parse-server does with channels
      delete body.channels;
    }
    if (body.where && typeof body.where === 'object' && !('deviceToken' in body.where)) {
      body.where.deviceToken = { $ne: '(no device token filter)' };
    }
    const token = req.get('X-Parse-Session-Token');
    if (token && !req.get('X-Parse-Master-Key') && req.get('X-Parse-Application-Id') === config.appId) {
      const me = await fetch(`http://127.0.0.1:${config.port}${config.mountPath}/users/me`, {
        headers: {
          'X-Parse-Application-Id': config.appId,
          'X-Parse-Client-Key': config.clientKey,
          'X-Parse-Session-Token': token,
        },
      });
      if (me.ok) {
        req.headers['x-parse-master-key'] = config.masterKey;
      }
    }
    next();
  } catch (e) {
    next(e);
  }
});

(async () => {
  await api.start();
  app.use(config.mountPath, api.app);
  app.listen(config.port, config.host, err => {
    if (err) {
      console.error(`parse-server could not listen on ${config.host}:${config.port}:`, err.message);
      process.exit(1);
    }
    console.log(`parse-server listening on ${config.serverURL}`);
  });
})().catch(e => {
  console.error('parse-server failed to start:', e);
  process.exit(1);
});
