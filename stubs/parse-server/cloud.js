// Cloud code of the local backend, loaded by server.js through parse-server's `cloud` option. As the
// hosted backend did, it keeps each vote type's TopList, which the app's Top100 screen reads: after
// a Like is saved, the TopList of its type holds the songs most voted with that type, most votes
// first, at most 100.
let updates = Promise.resolve(); // one at a time, so a slower update can't store older counts

Parse.Cloud.afterSave('Like', request => {
  const type = request.object.get('type');
  updates = updates.catch(() => {}).then(async () => {
    const votes = await new Parse.Query('Like').equalTo('type', type)
      .aggregate([{ $group: { _id: '$song', votes: { $sum: 1 } } }, { $sort: { votes: -1 } }, { $limit: 100 }]);
    const top = (await new Parse.Query('TopList').equalTo('type', type).descending('updatedAt')
      .first({ useMasterKey: true })) || new Parse.Object('TopList');
    await top.save({ type, array: votes.map(vote => vote.objectId) }, { useMasterKey: true });
  });
  return updates;
});
