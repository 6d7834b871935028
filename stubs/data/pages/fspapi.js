/* Stub script (stands in for a script of the FSPmobile server in tests): the page side of the
   app's JavaScript API, added to every page of a web screen (includeScriptFiles). The result
   comes back by a call of the named page function: fn({"status":"OK"|"ERROR"|"NO_RESULT","message":...}). */
var FSP = {
  call: function (action, inputs, callback) {
    return prompt(JSON.stringify({action: action, inputs: inputs || [], callback: callback}), "fspapi:");
  }
};
