/*
 * Injected by the app into the official Xianwan task page, under a nonce. It reports "ready" once the
 * page has loaded ("blocked" inside a frame, where it can't run) and gives the page
 * window.xxrwbXianwan with the actions the app accepts; each returns true when the app took it.
 * The app reports download progress through the page's own window.setProgress(packageName, value).
 */
(function () {
  var nonce = "__XXRWB_XIANWAN_NONCE__";
  var call = function (action, args) {
    return prompt("xxrwb-xianwan:" + JSON.stringify({ nonce: nonce, action: action, args: args })) === "1";
  };
  if (window.top !== window) {
    call("blocked", []);
    return;
  }
  Object.defineProperty(window, "xxrwbXianwan", {
    value: Object.freeze({
      installed: function (packageName) { return call("installed", [packageName]); },
      download: function (url) { return call("download", [url]); },
      start: function (packageName) { return call("start", [packageName]); },
      browser: function (url) { return call("browser", [url]); }
    })
  });
  var ready = function () { call("ready", []); };
  if (document.readyState === "loading") document.addEventListener("DOMContentLoaded", ready);
  else ready();
})();
