// The document (this in form scripts): its fields and calculations.
var doc = {
    getField: function (cName) { return new Field(cName); },
    calculateNow: function () { msApp.docCalculateNow(); }
};
Object.defineProperty(doc, "calculate", {
    get: function () { return msApp.calculationsEnabled() === "true"; },
    set: function (b) { msApp.setCalculationsEnabled(String(b)); }
});
var getField = doc.getField;
