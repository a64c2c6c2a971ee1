// The page's half of the JS bridge. The page calls native handlers with callHandler, through the
// KlevinJsBridge interface; native calls the page's handlers, and answers, through
// _handleMessageFromNative.
(function () {
    var handlers = {};
    var callbacks = {};
    var nextId = 0;

    function send(message) {
        KlevinJsBridge.onMessage(JSON.stringify(message));
    }

    window.WebViewJavascriptBridge = {
        registerHandler: function (name, handler) {
            handlers[name] = handler;
        },
        callHandler: function (name, data, callback) {
            var callbackId = 'js_cb_' + (++nextId);
            if (callback) {
                callbacks[callbackId] = callback;
            }
            send({handlerName: name, data: data, callbackId: callbackId});
        },
        // A handler answers with respond(data), or respond(null, error).
        _handleMessageFromNative: function (message) {
            if (message.responseId) {
                var callback = callbacks[message.responseId];
                delete callbacks[message.responseId];
                if (callback) {
                    callback(message.responseData, message.error);
                }
                return;
            }
            var respond = function (data, error) {
                send(error ? {responseId: message.callbackId, error: error}
                    : {responseId: message.callbackId, responseData: data});
            };
            var handler = handlers[message.handlerName];
            if (handler) {
                handler(message.data, respond);
            } else {
                respond(null, 'no handler ' + message.handlerName);
            }
        }
    };
})();
