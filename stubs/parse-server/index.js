// Stand-in for the hosted Parse service: a local Parse Server (PostgreSQL) on 127.0.0.1 for the app and its tests.
'use strict';

const fs = require('fs');
const path = require('path');

const here = __dirname;
const stateDir = path.resolve(process.env.PARSE_STATE_DIR || path.join(here, '.state'));
const port = parseInt(process.env.PORT || '1337', 10);
const pgPort = process.env.PARSE_PG_PORT || '5433';
const pgPassword = process.env.PARSE_PG_PASSWORD || 'parse-stand-in';
const serverURL = `http://127.0.0.1:${port}/parse`;

// FSFilesAdapter writes ./files and the server writes ./logs: both go to the state folder.
fs.mkdirSync(stateDir, { recursive: true });
process.chdir(stateDir);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

// Mail is only logged (password reset works without a mail service).
const emailAdapter = {
  sendMail: async ({ to, subject, text }) => {
    console.log(`[mail] to=${to} subject=${subject}\n${text}`);
  },
};

const options = {
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: process.env.PARSE_MASTER_KEY || 'stand-in-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.DATABASE_URI ||
    `postgres://postgres:${encodeURIComponent(pgPassword)}@127.0.0.1:${pgPort}/parse`,
  cloud: path.join(here, 'cloud', 'main.js'),
  serverURL,
  publicServerURL: serverURL,
  appName: 'CamoPhoto',
  // What the old Android SDK (parse-android 1.13.1) expects of the hosted service.
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  filesAdapter: new FSFilesAdapter(),
  verifyUserEmails: false,
  emailAdapter,
  // As on the hosted service, a password reset for an unknown email is an error (code 101).
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  // "Find contacts" matches address-book emails against _User.email: email is not hidden.
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  // Facebook and Twitter are not reached from here: the tokens of a login or link are taken as given.
  auth: Object.fromEntries(['facebook', 'twitter'].map((provider) => [provider,
    { validateAuthData: async () => {}, validateAppId: async () => {}, validateOptions: () => {} }])),
};
// Parse Server's Twitter adapter also checks a login before any of those (beforeFind, which options
// can't replace): it would ask Twitter for an OAuth2 code. Twitter's login data is taken as given too.
Object.getPrototypeOf(require('parse-server/lib/Adapters/Auth/twitter').default).beforeFind = async () => {};

// Columns the server writes or filters on with "not equal" (cloud/main.js); they exist from the
// start because on PostgreSQL a query on a column that no row has set yet returns nothing.
const serverColumns = {
  _User: { keywords: 'String', canonicalName: 'String', private: 'Boolean', flag: 'Array', blockers: 'Array',
    totalFollowers: 'Number', totalFollowing: 'Number', totalMedia: 'Number', tracking: 'Relation' },
  Media: { hashtags: 'Array', flag: 'Array', totalLikes: 'Number', totalComments: 'Number' },
  Activity: { flag: 'Array' },
  Thread: { state: 'String', flag: 'Array', totalVotes: 'Number', totalPosts: 'Number' },
  Response: { type: 'String', state: 'String', flag: 'Array', thumbsUps: 'Array', thumbsDowns: 'Array',
    totalThumbsUps: 'Number', threadCreator: 'Pointer', parentResponseCreator: 'Pointer' },
};

async function ensureColumns() {
  for (const [className, fields] of Object.entries(serverColumns)) {
    const schema = new Parse.Schema(className);
    let existing = null;
    try {
      existing = (await schema.get()).fields;
    } catch (e) {
      existing = null; // class does not exist yet
    }
    let missing = 0;
    for (const [name, type] of Object.entries(fields)) {
      if (existing && existing[name]) continue;
      missing++;
      if (type === 'Relation') schema.addRelation(name, '_User');
      else if (type === 'Pointer') schema.addPointer(name, '_User');
      else schema.addField(name, type);
    }
    if (missing === 0) continue;
    if (existing) await schema.update();
    else await schema.save();
  }
}

// Parse Config: set the keys of config.json that are not set yet (tests may change them).
async function seedConfig() {
  const defaults = JSON.parse(fs.readFileSync(path.join(here, 'config.json'), 'utf8'));
  const current = await Parse.Config.get({ useMasterKey: true });
  const missing = {};
  for (const key of Object.keys(defaults)) {
    if (current.get(key) === undefined) missing[key] = defaults[key];
  }
  if (Object.keys(missing).length > 0) await Parse.Config.save(missing);
}

// Listens only once the columns and the config are in place, so a healthy server is a ready one.
(async () => {
  const server = new ParseServer(options);
  await server.start();
  const api = server.app;
  await ensureColumns();
  await seedConfig();
  const app = express();
  app.use('/parse', api);
  app.listen(port, '127.0.0.1', (err) => {
    if (err) throw err;
    console.log(`Parse Server stand-in listening on ${serverURL}`);
  });
})().catch((e) => {
  console.error('Parse Server stand-in failed to start:', e);
  process.exit(1);
});
