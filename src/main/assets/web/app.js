// Página de la agenda: la abre la WebView del celular y, con el acceso por red, la computadora.
// Habla solo con la API del servidor propio; el puente AndroidAgenda existe solo dentro de la app.
'use strict';

const A = window.AndroidAgenda || null;
const PESTANAS = [['cal', 'Calendario'], ['reservas', 'Reservas'], ['tareas', 'Tareas'], ['unidades', 'Unidades'],
  ['papelera', 'Papelera'], ['bitacora', 'Bitácora'], ['copia', 'Copia'], ['red', 'Red']];
const TIPOS_UNIDAD = [['cabana', 'Cabaña'], ['habitacion', 'Habitación'], ['compartida', 'Habitación compartida (con camas)']];
const TIPOS_TAREA = [['limpieza', 'Limpieza'], ['toallas', 'Toallas'], ['desayuno', 'Desayuno'], ['gas', 'Gas'],
  ['agua', 'Agua'], ['luz', 'Luz'], ['otro', 'Otro']];
const LIMPIEZA = [['lista', 'Lista'], ['sucia', 'Sucia'], ['bloqueada', 'Bloqueada']];
const COLORES = [['0', 'Verde'], ['1', 'Terracota'], ['2', 'Marrón'], ['3', 'Arena'], ['4', 'Verde agua'], ['5', 'Mostaza']];
const NOMBRE_COL = { solsaria: 'la unidad', reservas: 'la reserva', tareas: 'la tarea' };

let sesion = null;
let datos = null;
let rev = null;
let tab = 'cal';
let formulario = false;     // hay un formulario abierto
let semana = lunes(new Date());
let sondeo = null;

// ─── ayudas ─────────────────────────────────────────────────────────────────

function el(tag, props, ...hijos) {
  const e = document.createElement(tag);
  for (const [k, v] of Object.entries(props || {})) {
    if (v === undefined || v === null || v === false) continue;
    if (k.startsWith('on')) e.addEventListener(k.slice(2), v);
    else if (k === 'class') e.className = v;
    else if (k === 'text') e.textContent = v;
    else if (k in e && k !== 'list') e[k] = v;
    else e.setAttribute(k, v);
  }
  for (const h of hijos.flat()) if (h !== null && h !== undefined && h !== false) e.append(h);
  return e;
}

function hoyIso() { return iso(new Date()); }
function iso(d) { return d.getFullYear() + '-' + String(d.getMonth() + 1).padStart(2, '0') + '-' + String(d.getDate()).padStart(2, '0'); }
function lunes(d) { const x = new Date(d.getFullYear(), d.getMonth(), d.getDate()); x.setDate(x.getDate() - (x.getDay() + 6) % 7); return x; }
function masDias(d, n) { const x = new Date(d); x.setDate(x.getDate() + n); return x; }
function fechaCorta(s) {
  if (!s) return '';
  const [a, m, d] = s.split('-');
  return d + '/' + m + '/' + a;
}
function momento(s) { return s ? new Date(s).toLocaleString('es') : '—'; }
function plata(n) { return '$ ' + Number(n || 0).toFixed(2); }
function nuevoId() { return Date.now().toString(36) + '-' + Math.random().toString(36).slice(2, 10); }
function sinConexion() { return !!(datos && datos.cola && datos.cola.sinConexion); }
function activos(col) { return (datos && datos[col]) || []; }
function unidad(id) { return activos('solsaria').find(u => u.id === id); }
function nombreUnidad(id) { const u = unidad(id); return u ? u.nombre : ''; }

// ─── API ────────────────────────────────────────────────────────────────────

async function api(metodo, ruta, cuerpo) {
  const op = { method: metodo, headers: {}, credentials: 'same-origin' };
  if (metodo === 'POST') {
    op.headers['X-Agenda'] = '1';
    op.headers['Content-Type'] = 'application/json';
    op.body = JSON.stringify(cuerpo || {});
  }
  let r;
  try { r = await fetch(ruta, op); } catch (e) { throw { estado: 0, mensaje: 'No se pudo conectar con la agenda.' }; }
  let j = {};
  try { j = await r.json(); } catch (e) { /* sin cuerpo */ }
  if (r.status === 401 && ruta !== '/api/login') pedirPin(j.mensaje);
  if (!r.ok) throw Object.assign({ estado: r.status }, j);
  return j;
}

function avisar(texto, clase) {
  const a = document.getElementById('aviso');
  a.replaceChildren(...(Array.isArray(texto) ? texto : [texto]));
  a.className = 'aviso ' + (clase || '');
  a.hidden = !texto;
  if (texto) window.scrollTo(0, 0);
}

function resumen(col, d) {
  if (!d) return '';
  if (col === 'reservas') return (d.huesped || '') + ' ' + (d.apellido || '') + ', ' + fechaCorta(d.entrada) + ' al ' + fechaCorta(d.salida) + (d.cama ? ', cama ' + d.cama : '');
  if (col === 'tareas') return (d.titulo || '') + ', ' + fechaCorta(d.fecha) + (d.hecho ? ' (hecha)' : '');
  return (d.nombre || '') + (d.limpieza ? ', ' + d.limpieza : '');
}

/** Muestra el rechazo del servidor con su mensaje; un 409 muestra la copia actual y recarga. */
function mostrarError(e, col) {
  if (e.estado === 401) return;
  if (e.estado === 409) {
    const a = e.actual || {};
    const texto = a._borrado
      ? 'Otra persona borró ' + (NOMBRE_COL[col] || 'ese registro') + ' mientras lo editabas.'
      : 'Otra persona cambió ' + (NOMBRE_COL[col] || 'ese registro') + ' mientras lo editabas. Así quedó: ' + resumen(col, a) + '.';
    avisar(texto + ' Se recargó la agenda.', 'error');
    if (!cerrarFormulario()) cargar();
    return;
  }
  let texto = e.mensaje || 'No se pudo hacer el cambio.';
  const con = e.extra && e.extra.con;
  if (con) texto += ' Choca con ' + con.huesped + ', del ' + fechaCorta(con.entrada) + ' al ' + fechaCorta(con.salida) + (con.cama ? ', cama ' + con.cama : '') + '.';
  avisar(texto, 'error');
}

// ─── sesión ─────────────────────────────────────────────────────────────────

function pedirPin(mensaje) {
  if (sesion && !sesion.lan) { avisar('La sesión se cerró. Volvé a abrir la app.', 'error'); return; }
  if (sondeo) { clearInterval(sondeo); sondeo = null; }
  document.getElementById('login').hidden = false;
  document.getElementById('vista').hidden = true;
  document.querySelector('header').hidden = true;
  document.getElementById('cola').hidden = true;
  avisar(mensaje || '', 'error');
}

document.getElementById('form-pin').addEventListener('submit', async ev => {
  ev.preventDefault();
  const pin = document.getElementById('pin');
  try {
    await api('POST', '/api/login', { pin: pin.value });
    pin.value = '';
    document.getElementById('login').hidden = true;
    document.getElementById('vista').hidden = false;
    document.querySelector('header').hidden = false;
    avisar('');
    await empezar();
  } catch (e) {
    avisar(e.mensaje || 'No se pudo entrar.', 'error');
  }
});

async function salir() {
  try { await api('POST', '/api/logout'); } catch (e) { /* igual se sale */ }
  sesion.autenticado = false;
  pedirPin('Saliste de la agenda.');
}

// ─── carga y sondeo ─────────────────────────────────────────────────────────

async function cargar() {
  try {
    datos = await api('GET', '/api/datos');
    rev = datos.rev;
    pintar();
  } catch (e) { mostrarError(e); }
}

async function sondear() {
  try {
    const r = await api('GET', '/api/rev');
    if (A) A.mantenerPantalla(!!r.lan);
    if (r.rev === rev && !sinConexion()) return;
    const antes = rev;
    rev = r.rev;
    if (A && antes !== null) {
      try {
        const b = await api('GET', '/api/bitacora');
        const ultimo = b.items && b.items[0];
        if (ultimo && ultimo.origen !== 'celular') A.notificar(ultimo.accion);
      } catch (e) { /* sin bitácora no hay aviso */ }
    }
    if (!formulario) await cargar();
  } catch (e) {
    // Vinculado y sin la computadora: se pasa a la última copia guardada.
    if (e.estado === 503 && !formulario && !sinConexion()) await cargar();
  }
}

async function empezar() {
  sesion = await api('GET', '/api/sesion');
  if (sesion.lan && !sesion.autenticado) return pedirPin();
  await cargar();
  if (!sondeo) sondeo = setInterval(sondear, 4000);
}

// ─── pestañas ───────────────────────────────────────────────────────────────

function irA(t) {
  if (!PESTANAS.some(p => p[0] === t)) return;
  formulario = false;
  tab = t;
  if (A) A.guardarPref('tab', t);
  avisar('');
  pintar();
}

function pintar() {
  document.getElementById('pestanas').replaceChildren(...PESTANAS.map(([id, nombre]) =>
    el('button', { class: id === tab ? 'activa' : '', text: nombre, onclick: () => irA(id) })));
  pintarCola();
  if (sesion && sesion.lan) document.getElementById('pie').replaceChildren(el('button', { class: 'suave', text: 'Salir', onclick: salir }));
  // Cada pintada tiene su propio contenedor: lo que llega tarde de una vista vieja no se ve.
  const v = el('div');
  document.getElementById('vista').replaceChildren(v);
  ({ cal: vistaCalendario, reservas: vistaReservas, tareas: vistaTareas, unidades: vistaUnidades,
    papelera: vistaPapelera, bitacora: vistaBitacora, copia: vistaCopia, red: vistaRed })[tab](v);
}

function pintarCola() {
  const c = document.getElementById('cola');
  const cola = datos && datos.cola;
  if (!cola || (!cola.sinConexion && !cola.pendientes && !(cola.rechazados || []).length)) { c.hidden = true; return; }
  const partes = [];
  if (cola.sinConexion) partes.push('Sin conexión con la computadora desde ' + momento(cola.desde) + ': ves la última copia. Las tareas se pueden marcar y se mandan al volver.');
  if (cola.pendientes) partes.push(cola.pendientes + (cola.pendientes === 1 ? ' cambio espera' : ' cambios esperan') + ' la conexión.');
  if ((cola.rechazados || []).length) partes.push('La computadora no aceptó ' + cola.rechazados.length + ' cambio(s): mirá la pestaña Red.');
  c.replaceChildren(partes.join(' '));
  c.hidden = false;
}

/** Cierra el formulario abierto y recarga la agenda; false si no había ninguno. */
function cerrarFormulario() {
  if (!formulario) return false;
  formulario = false;
  cargar();
  return true;
}

// ─── formularios ────────────────────────────────────────────────────────────

/** Campo de formulario: [clave, etiqueta, tipo, opciones]. */
function campo(valores, [k, etiqueta, tipo, opciones]) {
  const v = valores[k] === undefined || valores[k] === null ? '' : valores[k];
  let input;
  if (tipo === 'select') {
    input = el('select', { name: k }, opciones.map(([val, txt]) => el('option', { value: val, text: txt, selected: String(v) === String(val) })));
  } else if (tipo === 'textarea') {
    input = el('textarea', { name: k, value: v, rows: 3 });
  } else if (tipo === 'check') {
    input = el('input', { type: 'checkbox', name: k, checked: !!v });
  } else {
    input = el('input', { type: tipo || 'text', name: k, value: v, step: tipo === 'number' ? 'any' : null, min: tipo === 'number' ? 0 : null });
  }
  return el('label', { 'data-campo': k }, etiqueta, ' ', input);
}

function leerCampos(form, campos, base) {
  const o = Object.assign({}, base);
  for (const [k, , tipo] of campos) {
    const i = form.elements[k];
    if (!i) continue;
    if (tipo === 'check') o[k] = i.checked;
    else if (tipo === 'number') o[k] = i.value === '' ? 0 : Number(i.value);
    else if (k === 'color' || k === 'cama') o[k] = Number(i.value);
    else o[k] = i.value;
  }
  return o;
}

function sinMeta(r) {
  const o = Object.assign({}, r || {});
  for (const k of ['id', '_v', '_act', '_por', '_borrado', '_pendiente']) delete o[k];
  return o;
}

/** Abre un formulario para crear o editar un registro de [col]. */
function abrirFormulario(col, registro, titulo, campos, extra) {
  const v = document.getElementById('vista');
  const valores = Object.assign({}, registro || {});
  const form = el('form', {}, el('h2', { text: titulo }), campos.map(c => campo(valores, c)));
  if (extra) extra.armar(form, valores);
  const guardar = async ev => {
    ev.preventDefault();
    const cuerpo = leerCampos(form, campos, sinMeta(registro));
    if (extra) extra.leer(form, cuerpo);
    try {
      await api('POST', '/api/guardar', { col, id: registro ? registro.id : nuevoId(), base: registro ? registro._v : 0, datos: cuerpo });
      avisar('');
      cerrarFormulario();
    } catch (e) { mostrarError(e, col); }
  };
  form.addEventListener('submit', guardar);
  form.append(el('div', { class: 'botones' },
    el('button', { type: 'submit', text: 'Guardar' }),
    registro ? el('button', { type: 'button', class: 'peligro', text: 'Borrar', onclick: () => borrar(col, registro) }) : null,
    el('button', { type: 'button', class: 'suave', text: 'Cancelar', onclick: () => { avisar(''); cerrarFormulario(); } })));
  v.replaceChildren(form);
  formulario = true;
  window.scrollTo(0, 0);
}

async function borrar(col, registro) {
  const aviso = col === 'solsaria'
    ? '¿Borrar «' + registro.nombre + '»? Sus reservas y tareas se van con ella a la papelera.'
    : '¿Borrar ' + NOMBRE_COL[col] + ' «' + resumen(col, registro) + '»? Queda 30 días en la papelera.';
  if (!confirm(aviso)) return;
  try {
    await api('POST', '/api/borrar', { col, id: registro.id, base: registro._v });
    if (!cerrarFormulario()) await cargar();
  } catch (e) { mostrarError(e, col); }
}

// ─── calendario ─────────────────────────────────────────────────────────────

/** Filas del calendario: una por unidad, o una por cama en las compartidas. */
function filasCalendario() {
  const filas = [];
  for (const u of activos('solsaria')) {
    if (u.tipo === 'compartida' && u.camas > 0) for (let k = 1; k <= u.camas; k++) filas.push([u, k]);
    else filas.push([u, 0]);
  }
  return filas;
}

function vistaCalendario(v) {
  const dias = [...Array(7).keys()].map(i => masDias(semana, i));
  const hoy = hoyIso();
  const nombres = ['lun', 'mar', 'mié', 'jue', 'vie', 'sáb', 'dom'];
  v.append(el('div', { class: 'botones' },
    el('button', { class: 'suave', text: '‹ Anterior', onclick: () => { semana = masDias(semana, -7); pintar(); } }),
    el('button', { class: 'suave', text: 'Hoy', onclick: () => { semana = lunes(new Date()); pintar(); } }),
    el('button', { class: 'suave', text: 'Siguiente ›', onclick: () => { semana = masDias(semana, 7); pintar(); } }),
    el('button', { text: 'Imprimir', onclick: () => A ? A.imprimir('Calendario') : window.print() })));
  v.append(el('h2', { text: 'Semana del ' + fechaCorta(iso(dias[0])) + ' al ' + fechaCorta(iso(dias[6])) }));
  const filas = filasCalendario();
  if (!filas.length) { v.append(el('p', { text: 'Primero cargá tus unidades en la pestaña Unidades.' })); return; }
  const cabeza = el('tr', {}, el('th', { text: 'Unidad' }),
    dias.map((d, i) => el('th', { class: iso(d) === hoy ? 'hoy' : '', text: nombres[i] + ' ' + d.getDate() })));
  const cuerpo = filas.map(([u, cama]) => el('tr', {},
    el('th', { text: cama > 1 ? 'cama ' + cama : u.nombre + (cama ? ' · cama 1' : '') }),
    dias.map(d => {
      const dia = iso(d);
      const rs = activos('reservas').filter(r => r.cabana === u.id && r.entrada <= dia && dia < r.salida &&
        !(cama > 0 && r.cama > 0 && r.cama !== cama));
      return el('td', { class: rs.length ? 'ocupada' : '' },
        rs.map(r => el('div', { text: r.huesped, onclick: () => formReserva(r) })));
    })));
  v.append(el('table', { class: 'cal' }, el('thead', {}, cabeza), el('tbody', {}, cuerpo)));
}

// ─── reservas ───────────────────────────────────────────────────────────────

function vistaReservas(v) {
  v.append(el('div', { class: 'botones' }, el('button', { text: 'Nueva reserva', onclick: () => formReserva(null) })));
  const rs = [...activos('reservas')].sort((a, b) => a.entrada.localeCompare(b.entrada));
  if (!rs.length) v.append(el('p', { text: 'No hay reservas.' }));
  for (const r of rs) {
    v.append(el('div', { class: 'item', onclick: () => formReserva(r) },
      el('strong', { text: (r.huesped + ' ' + (r.apellido || '')).trim() }), ' — ', nombreUnidad(r.cabana), r.cama ? ' · cama ' + r.cama : '',
      el('br'), el('small', { text: fechaCorta(r.entrada) + ' al ' + fechaCorta(r.salida) + (r.llega ? ', llega ' + r.llega : '') +
        ' · total ' + plata(r.total) + ' · pagado ' + plata(r.pagado) })));
  }
}

function noches(entrada, salida) {
  const n = (new Date(salida) - new Date(entrada)) / 86400000;
  return n > 0 ? Math.round(n) : 0;
}

function formReserva(r) {
  const us = activos('solsaria');
  if (!us.length) { avisar('Primero cargá una unidad.', 'error'); return; }
  const campos = [
    ['cabana', 'Dónde se aloja', 'select', us.map(u => [u.id, u.nombre])],
    ['cama', 'Cama', 'select', [['0', 'Sin cama elegida']]],
    ['huesped', 'Nombre', 'text'], ['apellido', 'Apellido', 'text'], ['dni', 'DNI', 'text'], ['telefono', 'Teléfono', 'tel'],
    ['entrada', 'Entrada', 'date'], ['salida', 'Salida', 'date'], ['llega', 'Hora de llegada', 'time'], ['sale', 'Hora de salida', 'time'],
    ['personas', 'Personas', 'number'], ['precio', 'Precio por noche', 'number'], ['total', 'Total', 'number'],
    ['pagado', 'Pagado', 'number'], ['grupo', 'Grupo', 'text'], ['nota', 'Nota', 'textarea']];
  const extra = {
    armar(form, valores) {
      const camas = () => {
        const u = unidad(form.elements.cabana.value);
        const sel = form.elements.cama;
        const actual = sel.value === '0' && valores.cama ? String(valores.cama) : sel.value;
        const n = u && u.tipo === 'compartida' ? u.camas : 0;
        sel.replaceChildren(el('option', { value: '0', text: 'Sin cama elegida' }),
          ...[...Array(n).keys()].map(i => el('option', { value: String(i + 1), text: 'Cama ' + (i + 1), selected: actual === String(i + 1) })));
        form.querySelector('[data-campo=cama]').hidden = n === 0;
      };
      form.elements.cabana.addEventListener('change', camas);
      camas();
      const total = () => {
        const p = Number(form.elements.precio.value || 0);
        const n = noches(form.elements.entrada.value, form.elements.salida.value);
        if (p > 0 && n > 0) form.elements.total.value = (Math.round(p * n * 100) / 100).toString();
      };
      for (const k of ['precio', 'entrada', 'salida']) form.elements[k].addEventListener('change', total);
      const lista = el('div', { class: 'huespedes' });
      const fila = h => el('div', { class: 'huesped' },
        el('input', { placeholder: 'Nombre', value: h.nombre || '', 'data-h': 'nombre' }),
        el('input', { placeholder: 'Apellido', value: h.apellido || '', 'data-h': 'apellido' }),
        el('input', { placeholder: 'DNI', value: h.dni || '', 'data-h': 'dni' }),
        el('button', { type: 'button', class: 'suave', text: '✕', onclick: ev => ev.target.parentNode.remove() }));
      (valores.huespedes || []).forEach(h => lista.append(fila(h)));
      form.append(el('label', { text: 'Otros huéspedes' }), lista,
        el('button', { type: 'button', class: 'suave', text: 'Agregar huésped', onclick: () => lista.append(fila({})) }));
    },
    leer(form, cuerpo) {
      cuerpo.huespedes = [...form.querySelectorAll('.huesped')].map(d => {
        const h = {};
        d.querySelectorAll('[data-h]').forEach(i => { h[i.dataset.h] = i.value; });
        return h;
      });
    },
  };
  abrirFormulario('reservas', r, r ? 'Editar reserva' : 'Nueva reserva', campos, extra);
}

// ─── tareas ─────────────────────────────────────────────────────────────────

function vistaTareas(v) {
  v.append(el('div', { class: 'botones' }, el('button', { text: 'Nueva tarea', onclick: () => formTarea(null) })));
  const orden = t => (t.hecho ? '1' : '0') + t.fecha + (t.hora || '99');
  const ts = [...activos('tareas')].sort((a, b) => orden(a).localeCompare(orden(b)));
  if (!ts.length) v.append(el('p', { text: 'No hay tareas.' }));
  const hoy = hoyIso();
  for (const t of ts) {
    const marca = el('input', { type: 'checkbox', checked: !!t.hecho, title: 'Hecha' });
    marca.addEventListener('click', ev => { ev.stopPropagation(); marcar(t, marca.checked); });
    v.append(el('div', { class: 'item' + (t.hecho ? ' hecha' : '') }, marca, ' ',
      el('span', { class: 'titulo', text: t.titulo, onclick: () => formTarea(t) }),
      el('br'), el('small', { text: [fechaCorta(t.fecha) + (t.hora ? ' ' + t.hora : ''), !t.hecho && t.fecha < hoy ? 'atrasada' : '',
        nombreUnidad(t.cabana), t.repetir ? 'cada ' + t.repetir + ' días' : ''].filter(Boolean).join(' · ') }),
      t._pendiente ? el('small', { class: 'pendiente', text: ' · esperando conexión' }) : null));
  }
}

async function marcar(t, hecho) {
  try {
    await api('POST', '/api/guardar', { col: 'tareas', id: t.id, base: t._v, datos: Object.assign(sinMeta(t), { hecho }) });
    await cargar();
  } catch (e) { mostrarError(e, 'tareas'); pintar(); }
}

function formTarea(t) {
  abrirFormulario('tareas', t, t ? 'Editar tarea' : 'Nueva tarea', [
    ['titulo', 'Qué hay que hacer', 'text'], ['tipo', 'Tipo', 'select', TIPOS_TAREA],
    ['fecha', 'Fecha', 'date'], ['hora', 'Hora', 'time'],
    ['cabana', 'Unidad', 'select', [['', '—']].concat(activos('solsaria').map(u => [u.id, u.nombre]))],
    ['repetir', 'Repetir cada (días, 0 = no)', 'number'], ['hecho', 'Hecha', 'check']],
  t ? null : { armar(form) { form.elements.fecha.value = hoyIso(); }, leer() {} });
}

// ─── unidades ───────────────────────────────────────────────────────────────

function vistaUnidades(v) {
  v.append(el('div', { class: 'botones' }, el('button', { text: 'Nueva unidad', onclick: () => formUnidad(null) })));
  if (!activos('solsaria').length) v.append(el('p', { text: 'Todavía no hay unidades.' }));
  for (const u of activos('solsaria')) {
    const tipo = (TIPOS_UNIDAD.find(t => t[0] === u.tipo) || ['', u.tipo])[1];
    v.append(el('div', { class: 'item', onclick: () => formUnidad(u) },
      el('strong', { text: u.nombre }), ' — ', tipo, u.camas ? ' · ' + u.camas + ' camas' : '',
      el('br'), el('small', { text: 'Limpieza: ' + u.limpieza + (u.categoria ? ' · ' + u.categoria : '') + (u.capacidad ? ' · para ' + u.capacidad : '') })));
  }
}

function formUnidad(u) {
  abrirFormulario('solsaria', u, u ? 'Editar unidad' : 'Nueva unidad', [
    ['nombre', 'Nombre', 'text'], ['tipo', 'Tipo', 'select', TIPOS_UNIDAD], ['camas', 'Camas', 'number'],
    ['solo', 'Solo para', 'select', [['', 'Cualquiera'], ['mujeres', 'Mujeres']]],
    ['categoria', 'Categoría', 'text'], ['capacidad', 'Capacidad', 'number'],
    ['color', 'Color', 'select', COLORES], ['limpieza', 'Limpieza', 'select', LIMPIEZA]],
  {
    armar(form) {
      const ver = () => {
        const compartida = form.elements.tipo.value === 'compartida';
        form.querySelector('[data-campo=camas]').hidden = !compartida;
        form.querySelector('[data-campo=solo]').hidden = !compartida;
        if (compartida && !Number(form.elements.camas.value)) form.elements.camas.value = 4;
      };
      form.elements.tipo.addEventListener('change', ver);
      ver();
    },
    leer() {},
  });
}

// ─── papelera y bitácora ────────────────────────────────────────────────────

async function vistaPapelera(v) {
  v.append(el('h2', { text: 'Papelera' }), el('p', { class: 'suave-texto', text: 'Lo borrado se guarda 30 días.' }));
  try {
    const { items } = await api('GET', '/api/papelera');
    if (!items.length) v.append(el('p', { text: 'La papelera está vacía.' }));
    for (const it of items) {
      v.append(el('div', { class: 'item' }, el('strong', { text: it.etiqueta }), ' — ', NOMBRE_COL[it.col],
        it.incluye ? ' (con ' + it.incluye + (it.incluye === 1 ? ' registro suyo)' : ' registros suyos)') : '',
        el('br'), el('small', { text: 'Quedan ' + it.diasRestantes + ' días. ' }),
        el('button', { class: 'suave', text: 'Restaurar', onclick: () => restaurar({ col: it.col, id: it.id }) })));
    }
  } catch (e) { mostrarError(e); }
}

async function restaurar(que) {
  try {
    await api('POST', '/api/restaurar', que);
    avisar('Restaurado.', 'ok');
    await cargar();
  } catch (e) { mostrarError(e, que.col); }
}

async function vistaBitacora(v) {
  v.append(el('h2', { text: 'Bitácora' }));
  try {
    const { items } = await api('GET', '/api/bitacora');
    if (!items.length) v.append(el('p', { text: 'Todavía no hay movimientos.' }));
    for (const b of items) {
      v.append(el('div', { class: 'item' }, b.accion, el('br'),
        el('small', { text: momento(b.cuando) + ' · desde ' + b.origen + (b.destino !== b.origen ? ' hacia ' + b.destino : '') })));
    }
  } catch (e) { mostrarError(e); }
}

// ─── copia de seguridad ─────────────────────────────────────────────────────

function vistaCopia(v) {
  v.append(el('h2', { text: 'Copia de seguridad' }),
    el('p', { text: 'Última copia guardada: ' + momento(datos && datos.ultimaCopia) }));
  if (A) v.append(el('button', { text: 'Guardar copia', onclick: guardarCopia }));
  else v.append(el('a', { class: 'boton', href: '/api/copia?descargar=1', text: 'Guardar copia' }));
  if (sesion && sesion.lan) {
    v.append(el('p', { class: 'suave-texto', text: 'Restaurar y vaciar la agenda se hacen desde el celular.' }));
    return;
  }
  const resultado = el('div');
  const archivo = el('input', { type: 'file', accept: '.json,application/json' });
  archivo.addEventListener('change', () => leerCopia(archivo, resultado));
  v.append(el('h2', { text: 'Restaurar una copia' }), archivo, resultado,
    el('h2', { text: 'Vaciar la agenda' }),
    el('p', { class: 'suave-texto', text: 'Todo va a la papelera; antes se guarda una copia automática.' }),
    el('button', { class: 'peligro', text: 'Vaciar la agenda', onclick: vaciar }));
}

async function guardarCopia() {
  try {
    const copia = await api('GET', '/api/copia');
    A.compartirCopia('agenda-solsaria-' + hoyIso() + '.json', JSON.stringify(copia));
    await api('POST', '/api/copia/marcar');
    await cargar();
  } catch (e) { mostrarError(e); }
}

function leerCopia(input, resultado) {
  const f = input.files && input.files[0];
  if (!f) return;
  const lector = new FileReader();
  lector.onload = async () => {
    let copia;
    try { copia = JSON.parse(lector.result); } catch (e) {
      resultado.replaceChildren(el('p', { class: 'aviso error', text: 'El archivo no es una copia de la agenda.' }));
      return;
    }
    try {
      const vista = await api('POST', '/api/copia/vista', { copia });
      if (!vista.ok) { resultado.replaceChildren(el('p', { class: 'aviso error', text: vista.mensaje })); return; }
      const cuenta = r => r.solsaria + ' unidades, ' + r.reservas + ' reservas y ' + r.tareas + ' tareas';
      resultado.replaceChildren(...[
        el('p', { text: 'La copia trae ' + cuenta(vista.copia) + ' (último cambio: ' + momento(vista.copia.ultimoCambio) + '). ' +
          'La agenda tiene ' + cuenta(vista.actual) + '.' }),
        el('p', { text: 'Nuevos: ' + vista.nuevos + ' · iguales: ' + vista.iguales + ' · distintos: ' + vista.distintos.length }),
        vista.distintos.map(d => el('div', { class: 'item' }, d.etiqueta + ' — más nuevo en ' + (d.masNuevo === 'copia' ? 'la copia' : 'la agenda'))),
        el('button', { class: 'peligro', text: 'Reemplazar la agenda por la copia', onclick: () => aplicarCopia(copia, 'reemplazar', resultado) }),
        el('button', { text: 'Combinar', onclick: () => aplicarCopia(copia, 'combinar', resultado) })].flat());
    } catch (e) { mostrarError(e); }
  };
  lector.readAsText(f);
}

async function aplicarCopia(copia, modo, resultado) {
  if (modo === 'reemplazar' && !confirm('La agenda va a quedar igual a la copia. Antes se guarda una copia automática. ¿Seguir?')) return;
  try {
    const r = await api('POST', '/api/copia/aplicar', { copia, modo });
    if (!r.ok) { resultado.replaceChildren(el('p', { class: 'aviso error', text: r.mensaje })); return; }
    resultado.replaceChildren(...[
      el('p', { class: 'aviso ok', text: 'Listo: ' + r.agregados + ' agregados, ' + r.actualizados + ' actualizados.' }),
      r.revisar.map(x => el('div', { class: 'item' }, 'Revisar ' + x.etiqueta + ': quedó la versión de ' + (x.gano === 'copia' ? 'la copia' : 'la agenda'))),
      r.solapes.map(s => el('div', { class: 'item' }, 'Se superponen ' + s.a.huesped + ' (' + fechaCorta(s.a.entrada) + ') y ' +
        s.b.huesped + ' (' + fechaCorta(s.b.entrada) + ') en ' + nombreUnidad(s.cabana)))].flat());
    datos = await api('GET', '/api/datos');
    rev = datos.rev;
    pintarCola();
  } catch (e) { mostrarError(e); }
}

async function vaciar() {
  if (!confirm('¿Vaciar toda la agenda? Todo va a la papelera.')) return;
  try {
    const r = await api('POST', '/api/vaciar');
    await cargar();
    avisar(['Se fueron ' + r.total + ' registros a la papelera. ',
      r.restaurarCon ? el('button', { class: 'suave', text: 'Deshacer', onclick: () => restaurar(r.restaurarCon) }) : ''], 'ok');
  } catch (e) { mostrarError(e); }
}

// ─── red y vínculo ──────────────────────────────────────────────────────────

async function vistaRed(v) {
  try {
    const red = await api('GET', '/api/red');
    if (sesion && sesion.lan) {
      v.append(el('h2', { text: 'Acceso desde la computadora' }),
        el('p', { text: 'Estás en la computadora' + (red.tuIp ? ' (' + red.tuIp + ')' : '') + '.' }),
        el('button', { class: 'suave', text: 'Salir', onclick: salir }));
      return;
    }
    v.append(el('h2', { text: 'Acceso desde una computadora de la misma red' }));
    if (red.activo) {
      v.append(el('p', {}, 'Encendido. En la computadora abrí ', el('strong', { text: red.url || '' }), ' y escribí el PIN.'),
        ...(red.direcciones || []).map(d => el('div', { class: 'suave-texto', text: d.tipo + ': http://' + d.ip + ':' + red.puerto })),
        el('button', { class: 'peligro', text: 'Apagar', onclick: () => accionRed('/api/red/desactivar', {}) }));
    } else {
      const pin = el('input', { type: 'password', placeholder: red.pinConfigurado ? 'Dejalo vacío para usar el mismo' : 'Al menos 6 caracteres' });
      v.append(el('p', { text: 'Apagado.' }), el('label', {}, 'PIN ', pin),
        el('button', { text: 'Activar', onclick: () => { if (A) A.pedirNotificaciones(); accionRed('/api/red/activar', { pin: pin.value }); } }));
    }
  } catch (e) { mostrarError(e); }
  await vistaVinculo(v);
}

async function accionRed(ruta, cuerpo) {
  try {
    const r = await api('POST', ruta, cuerpo);
    if (A) A.mantenerPantalla(!!r.activo);
    avisar('');
    pintar();
  } catch (e) { mostrarError(e); }
}

async function vistaVinculo(v) {
  if (sesion && sesion.lan) return;
  v.append(el('h2', { text: 'Vínculo con el programa de la computadora' }));
  try {
    const { url } = await api('GET', '/api/vinculo');
    if (url) {
      v.append(el('p', { text: 'Este celular usa la agenda de la computadora (' + url + ').' }),
        el('button', { class: 'suave', text: 'Quitar vínculo', onclick: quitarVinculo }));
    } else if (A) {
      v.append(el('p', { text: 'Escaneá el QR que muestra el programa de la computadora.' }),
        el('button', { text: 'Vincular', onclick: () => A.escanear() }));
    } else {
      const qr = el('input', { placeholder: 'http://…/i#código' });
      v.append(el('label', {}, 'Texto del QR ', qr), el('button', { text: 'Vincular', onclick: () => window.__qr(qr.value, '', false) }));
    }
  } catch (e) { mostrarError(e); }
  const cola = datos && datos.cola;
  if (cola && (cola.rechazados || []).length) {
    v.append(el('h2', { text: 'Cambios que la computadora no aceptó' }),
      ...cola.rechazados.map(r => el('div', { class: 'item' }, el('strong', { text: r.titulo }), ' — ', r.motivo, el('br'), el('small', { text: momento(r.cuando) }))),
      el('button', { class: 'suave', text: 'Borrar la lista', onclick: borrarRechazados }));
  }
}

async function quitarVinculo() {
  if (!confirm('¿Volver a la agenda propia de este celular?')) return;
  try {
    await api('POST', '/api/vinculo/quitar');
    avisar('Listo: el celular usa otra vez su propia agenda.', 'ok');
    await cargar();
  } catch (e) { mostrarError(e); }
}

async function borrarRechazados() {
  try {
    await api('POST', '/api/vinculo/rechazados/borrar');
    await cargar();
  } catch (e) { mostrarError(e); }
}

// ─── ganchos que llama la app ───────────────────────────────────────────────

window.__qr = async (texto, error, desdeEnlace) => {
  if (error) { avisar(error, 'error'); return; }
  if (!texto) return;
  try {
    await api('POST', '/api/vinculo', { qr: texto, nombre: 'celular' });
    avisar('Vinculado: ves la agenda de la computadora' + (desdeEnlace ? ' (desde el enlace).' : '.'), 'ok');
    tab = 'red';
    await cargar();
  } catch (e) { mostrarError(e); }
};

window.__irA = t => irA(t);

window.__atras = () => {
  if (formulario) { avisar(''); cerrarFormulario(); return true; }
  if (tab !== PESTANAS[0][0]) { irA(PESTANAS[0][0]); return true; }
  return false;
};

// ─── inicio ─────────────────────────────────────────────────────────────────

if (A) {
  document.getElementById('pie').textContent = 'Versión ' + A.version();
  const guardada = A.pref('tab');
  if (PESTANAS.some(p => p[0] === guardada)) tab = guardada;
}
empezar().catch(e => mostrarError(e));
