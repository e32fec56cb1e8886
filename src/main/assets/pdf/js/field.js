// Field: a form field by its full name; its value and display are kept by the engine.
var display = { visible: 0, hidden: 1, noPrint: 2, noView: 3 };
function Field(name) {
    this.name = name;
}
Object.defineProperty(Field.prototype, "value", {
    get: function () { return msApp.getFieldValue(this.name); },
    set: function (v) { msApp.setFieldValue(this.name, JSON.stringify(v)); }
});
Object.defineProperty(Field.prototype, "display", {
    set: function (d) { msApp.setFieldDisplay(this.name, String(d)); }
});
Field.prototype.valueAsString = function () { return String(this.value); };
Field.prototype.isBoxChecked = function (nWidget) { return msApp.isFieldBoxChecked(this.name, nWidget) === "true"; };
Field.prototype.getArray = function () {
    var names = (new Function("return " + msApp.getFieldChildren(this.name)))() || [];
    return names.map(function (n) { return new Field(n); });
};
