// Page side of the message bridge. Native code runs this file when the page asks for it with
// wvjbscheme://__bridge_loaded__, then fetches queued messages with _fetchQueue() after each
// wvjbscheme://__wvjb_queue_message__ signal and answers through _handleMessageFromNative().
;(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var messageHandlers = {};
    var responseCallbacks = {};
    var sendMessageQueue = [];
    var uniqueId = 1;
    var messagingIframe = document.createElement('iframe');
    messagingIframe.style.display = 'none';
    document.documentElement.appendChild(messagingIframe);

    function registerHandler(handlerName, handler) {
        messageHandlers[handlerName] = handler;
    }

    // callHandler(name, data, callback) or callHandler(name, callback)
    function callHandler(handlerName, data, responseCallback) {
        if (typeof data === 'function') {
            responseCallback = data;
            data = null;
        }
        var message = {handlerName: handlerName, data: data};
        if (responseCallback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            responseCallbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        sendMessageQueue.push(message);
        messagingIframe.src = 'wvjbscheme://__wvjb_queue_message__';
    }

    function _fetchQueue() {
        var queue = sendMessageQueue;
        sendMessageQueue = [];
        return queue;
    }

    // {responseId, responseData} answers a callHandler; {handlerName, data} is a native event.
    function _handleMessageFromNative(message) {
        if (message.responseId) {
            var responseCallback = responseCallbacks[message.responseId];
            delete responseCallbacks[message.responseId];
            if (responseCallback) {
                responseCallback(message.responseData);
            }
        } else if (messageHandlers[message.handlerName]) {
            messageHandlers[message.handlerName](message.data);
        } else {
            console.log('WebViewJavascriptBridge: no handler for ' + message.handlerName);
        }
    }

    window.WebViewJavascriptBridge = {
        registerHandler: registerHandler,
        callHandler: callHandler,
        _fetchQueue: _fetchQueue,
        _handleMessageFromNative: _handleMessageFromNative
    };

    // Pages that asked for the bridge before it existed left their setup functions here.
    var callbacks = window.WVJBCallbacks || [];
    delete window.WVJBCallbacks;
    for (var i = 0; i < callbacks.length; i++) {
        callbacks[i](window.WebViewJavascriptBridge);
    }
})();
