// Facebook sign-in stand-in: a parse-server auth adapter for provider "facebook".
// Facebook's servers can't be reached here, so instead of asking the Graph API it accepts
// exactly the tokens that the app's Facebook SDK stand-in (stubs/) issues:
// access_token === "fbstub-" + authData.id. Anything else is refused the way parse-server's
// own adapters refuse (Parse.Error OBJECT_NOT_FOUND).
const Parse = require('parse/node').Parse;

function validateAuthData(authData) {
  if (authData && typeof authData.id === 'string' && authData.id !== '' &&
      authData.access_token === 'fbstub-' + authData.id) {
    return Promise.resolve();
  }
  return Promise.reject(
    new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
}

function validateAppId() {
  return Promise.resolve();
}

module.exports = { validateAuthData, validateAppId };
