// Push-delivery stand-in: a parse-server push adapter. Nothing is sent to GCM/FCM/APNs;
// each push parse-server asks it to send is recorded as one JSON line appended to the pushes
// file (config.json "pushesFile", default <repo>/.backend/pushes.jsonl) so tests can read it:
// {"time":ISO-8601,"pushStatus":id,"data":{...body.data},
//  "installations":[{"objectId","installationId","userId","deviceType","channels"}]}
const fs = require('fs');
const path = require('path');

class RecordingPushAdapter {
  constructor(options = {}) {
    this.file = options.pushesFile;
    fs.mkdirSync(path.dirname(this.file), { recursive: true });
  }

  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations, pushStatus) {
    const reached = (installations || []).map(i => ({
      objectId: i.objectId,
      installationId: i.installationId,
      userId: i.userId === undefined ? null : i.userId,
      deviceType: i.deviceType,
      channels: i.channels || [],
    }));
    const line = {
      time: new Date().toISOString(),
      pushStatus: pushStatus || null,
      data: (body && body.data) || {},
      installations: reached,
    };
    fs.appendFileSync(this.file, JSON.stringify(line) + '\n');
    return Promise.resolve(
      (installations || []).map(device => ({ transmitted: true, device })));
  }
}

module.exports = RecordingPushAdapter;
