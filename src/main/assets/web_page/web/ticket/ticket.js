// Shared script of the ticket pages. The app draws a screen with updateScreen(screenId, data, firstLaunch, path)
// and the page answers through JsInterFace.onButtonTap(command) with the commands the ticket screens handle.
function tap(command) {
  JsInterFace.onButtonTap(command);
}

function setProgressVisible(visible) {
  document.getElementById('progress').style.display = visible ? 'block' : 'none';
}

function onPushedKey() {
  tap('OP-CLOSE');
}

function el(tag, text, onclick) {
  var e = document.createElement(tag);
  if (text != null) {
    e.textContent = text;
  }
  if (onclick) {
    e.onclick = onclick;
  }
  return e;
}

function account(json, list) {
  var accounts = json && json.accounts;
  return accounts && accounts.length ? (accounts[0][list] || []) : [];
}
