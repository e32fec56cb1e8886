// The PDF library's form scripts: the host object (msApp is JSCallback, added by JSEngine).
var app = {
    viewerType: "Reader",
    alert: function (cMsg, nIcon, nType, cTitle) {
        if (typeof cMsg === "object") { nIcon = cMsg.nIcon; nType = cMsg.nType; cTitle = cMsg.cTitle; cMsg = cMsg.cMsg; }
        return parseInt(msApp.alert(String(cMsg), String(nIcon || 0), String(nType || 0), cTitle || ""), 10);
    },
    beep: function () {}
};
