// The event of the script that runs: what it changes goes back to the engine.
var event = {
    rc: true,
    change: "",
    value: "",
    target: null,
    willCommit: false,
    end: function () {
        msApp.setEventChange(String(event.change));
        msApp.setEventValue(String(event.value));
        msApp.setEventResultCode(String(event.rc));
    }
};
