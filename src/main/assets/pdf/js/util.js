// util: the formatting helpers form scripts call.
var util = {
    printf: function (format) {
        var args = arguments, i = 1;
        return String(format).replace(/%[-+ 0#,]*\d*(?:\.(\d+))?([dfsx%])/g, function (m, prec, conv) {
            if (conv === "%") return "%";
            var v = args[i++];
            if (conv === "d") return String(Math.round(Number(v)));
            if (conv === "f") return Number(v).toFixed(prec === undefined ? 6 : parseInt(prec, 10));
            if (conv === "x") return Math.round(Number(v)).toString(16);
            return String(v);
        });
    }
};
