/*
 * The app's device bridge for the site's pages. It runs at document start and again after each
 * load: the first run sets up window.xxrwbBridge, a later run only adds its own port listener.
 *
 *   xxrwbBridge.request(kind, payload, onPhase) -> Promise of the final reply
 *
 * A request is sent as {id, kind, payload}; replies {id, phase} go to onPhase(phase), and the
 * first of {id, device}, {id, error} or {id, opened:true} settles the promise. Close requests
 * (duomi_close, xianwan_close) get no reply.
 */
(function () {
  var nonce = "__XXRWB_CHANNEL_NONCE__";
  var bridge = window.xxrwbBridge;
  if (!bridge) {
    var pending = {};
    var queue = [];
    var port = null;
    var counter = 0;
    var send = function (text) {
      if (window.XxrwbNative) window.XxrwbNative.postMessage(text);
      else if (port) port.postMessage(text);
      else queue.push(text);
    };
    var receive = function (text) {
      var reply;
      try { reply = JSON.parse(text); } catch (e) { return; }
      var entry = reply && pending[reply.id];
      if (!entry) return;
      if (reply.phase) {
        if (entry.onPhase) entry.onPhase(reply.phase);
        return;
      }
      delete pending[reply.id];
      entry.resolve(reply);
    };
    if (window.XxrwbNative) {
      window.XxrwbNative.addEventListener("message", function (event) { receive(event.data); });
    }
    bridge = {
      request: function (kind, payload, onPhase) {
        var id = "r" + (++counter) + "_" + Date.now().toString(36);
        return new Promise(function (resolve) {
          pending[id] = { resolve: resolve, onPhase: onPhase };
          send(JSON.stringify({ id: id, kind: kind, payload: payload || {} }));
        });
      }
    };
    // Takes the port the app hands over; only a run that knows the channel nonce calls this.
    Object.defineProperty(bridge, "attach", {
      value: function (next) {
        port = next;
        port.onmessage = function (event) { receive(event.data); };
        while (queue.length) port.postMessage(queue.shift());
      }
    });
    Object.defineProperty(window, "xxrwbBridge", { value: Object.freeze(bridge) });
  }
  if (window.XxrwbNative) return;
  var attach = bridge.attach;
  window.addEventListener("message", function (event) {
    var message;
    try { message = JSON.parse(event.data); } catch (e) { return; }
    if (!message || message.kind !== "xxrwb-oaid-port-v1" || message.nonce !== nonce
        || !event.ports || !event.ports[0]) return;
    attach(event.ports[0]);
  });
})();
