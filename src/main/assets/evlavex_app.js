/* Evlavex POS: guion que la app inyecta en su servidor. Si corre dos veces, la segunda no hace nada. */
(function () {
  if (window.__evlavexApp) return;
  window.__evlavexApp = true;
  var N = window.EvlavexNative, H = history, pasos = 0;

  function nativo(m) {
    try { if (N && N[m]) N[m].apply(N, [].slice.call(arguments, 1)); } catch (e) { }
  }

  // Lector de codigos: cada caracter como teclas y al final Enter.
  function tecla(el, tipo, k) {
    var n = k == 'Enter' ? 13 : k.charCodeAt(0);
    var ev = new KeyboardEvent(tipo, { key: k, code: k == 'Enter' ? k : '', bubbles: true, cancelable: true });
    Object.defineProperties(ev, { keyCode: { value: n }, which: { value: n } });
    return el.dispatchEvent(ev);
  }
  function escribir(el, k) {
    if (tecla(el, 'keydown', k) && tecla(el, 'keypress', k) && k != 'Enter'
        && /^(INPUT|TEXTAREA)$/.test(el.tagName) && !el.readOnly && !el.disabled) {
      el.value += k;
      el.dispatchEvent(new Event('input', { bubbles: true }));
    }
    tecla(el, 'keyup', k);
  }

  // Atras: solo entradas de historial agregadas por la propia pagina.
  var push = H.pushState, back = H.back, go = H.go;
  H.pushState = function () { pasos++; return push.apply(H, arguments); };
  H.back = function () { pasos = Math.max(0, pasos - 1); return back.apply(H, arguments); };
  H.go = function (d) { pasos = Math.max(0, pasos + (+d || 0)); return go.apply(H, arguments); };

  window.EvlavexApp = {
    onScan: function (codigo) {
      var el = document.activeElement || document.body;
      if (document.readyState != 'complete' || !el) return { estado: 'sin_pos' };
      (String(codigo) + '\n').split('').forEach(function (c) { escribir(el, c == '\n' ? 'Enter' : c); });
      return { estado: 'agregado' };
    },
    atras: function () {
      if (pasos < 1) return false;
      pasos--;
      back.call(H);
      return true;
    },
    enLinea: function () { dispatchEvent(new Event('online')); }
  };

  if (!N) return; // fuera de la app

  // Estado de carga.
  var listo = false;
  function estado() {
    var r = document.readyState;
    if (r != 'complete') nativo('loadState', 'cargando', '', r == 'interactive' ? 0.7 : 0.2);
    else if (!listo) { listo = true; nativo('loadState', 'listo', '', 1); }
  }
  document.addEventListener('readystatechange', estado);
  addEventListener('load', estado);
  estado();

  // Imprimir con la app.
  window.print = function () { nativo('print', 'pagina'); };

  // Sesion vencida: respuesta JSON-RPC con error 100.
  function revisar(t) {
    try { if (t && t.indexOf('"error"') >= 0 && JSON.parse(t).error.code == 100) nativo('sessionExpired'); } catch (e) { }
  }
  var f = window.fetch;
  if (f) window.fetch = function () {
    return f.apply(this, arguments).then(function (r) {
      if (/json/.test(r.headers.get('content-type'))) r.clone().text().then(revisar, function () { });
      return r;
    });
  };
  var envio = XMLHttpRequest.prototype.send;
  XMLHttpRequest.prototype.send = function () {
    var x = this;
    x.addEventListener('load', function () {
      try { revisar(x.responseType == 'json' ? JSON.stringify(x.response) : x.responseText); } catch (e) { }
    });
    return envio.apply(x, arguments);
  };

  // Botones Escanear y Ajustes.
  function botones() {
    if (document.getElementById('evlavex-botones')) return;
    var caja = document.createElement('div');
    caja.id = 'evlavex-botones';
    caja.style.cssText = 'position:fixed;right:8px;bottom:8px;z-index:2147483647;display:flex;gap:6px';
    [['Escanear', 'scan'], ['Ajustes', 'openSettings']].forEach(function (b) {
      var x = document.createElement('button');
      x.textContent = b[0];
      x.style.cssText = 'padding:6px 10px;font:14px sans-serif;border:1px solid #888;background:#fff';
      x.onmousedown = function (e) { e.preventDefault(); }; // no quita el foco a la caja
      x.onclick = function () { nativo(b[1]); };
      caja.appendChild(x);
    });
    document.body.appendChild(caja);
  }
  if (document.body) botones();
  else document.addEventListener('DOMContentLoaded', botones);
})();
