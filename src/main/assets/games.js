/*
 * FriendStar's offline games, packed in the APK: 8 Ball Pool and Javelin Throw for two players on
 * one device, drawn on the Games page's own canvas. Results stay on the page: nothing is posted.
 */
(function () {
  'use strict';
  function $(id) { return document.getElementById(id); }
  var library = $('fsGameLibrary'), stage = $('fsGameStage'), canvas = $('fsGameCanvas');
  if (!stage || !canvas || !canvas.getContext) return;
  var ctx = canvas.getContext('2d'), W = canvas.width, H = canvas.height;
  var statusBox = $('fsGameStatus'), board = $('fsGameScoreboard'), result = $('fsGameResult');
  var controls = $('fsGameControls'), help = $('fsGameHelp'), title = $('fsGameTitle'), player2 = $('fsGamePlayer2');
  var game = null, gameKey = '', frame = 0;

  function text(el, value) { if (el) el.textContent = value; }

  function names() {
    var second = player2 ? player2.value.replace(/\s+/g, ' ').trim() : '';
    return [stage.getAttribute('data-player-name') || 'Player 1', second || 'Player 2'];
  }

  /** rows: [[name, detail, isTheirTurn], ...] */
  function scoreboard(rows) {
    if (!board) return;
    board.innerHTML = '';
    for (var i = 0; i < rows.length; i++) {
      var row = document.createElement('div'), name = document.createElement('strong'), detail = document.createElement('span');
      row.className = 'fs-game-score' + (rows[i][2] ? ' is-turn' : '');
      text(name, (rows[i][2] ? '▶ ' : '') + rows[i][0]);
      text(detail, ' ' + rows[i][1]);
      row.appendChild(name);
      row.appendChild(detail);
      board.appendChild(row);
    }
  }

  function finish(message) {
    if (!result) return;
    text(result, message);
    result.hidden = false;
  }

  function button(label, onPress) {
    var b = document.createElement('button');
    b.type = 'button';
    b.className = 'fs-button';
    text(b, label);
    b.addEventListener('click', onPress);
    controls.appendChild(b);
    return b;
  }

  function circle(x, y, r, color) {
    ctx.fillStyle = color;
    ctx.beginPath();
    ctx.arc(x, y, r, 0, Math.PI * 2);
    ctx.fill();
  }

  function loop() {
    if (!game) return;
    game.step();
    game.draw();
    frame = window.requestAnimationFrame(loop);
  }

  function stop() {
    if (frame) window.cancelAnimationFrame(frame);
    frame = 0;
    game = null;
  }

  function open(key) {
    stop();
    gameKey = key === 'javelin' ? 'javelin' : 'pool';
    if (library) library.hidden = true;
    stage.hidden = false;
    if (result) { result.hidden = true; text(result, ''); }
    if (controls) controls.innerHTML = '';
    game = gameKey === 'javelin' ? javelin() : pool();
    text(title, game.title);
    text(help, game.help);
    game.update();
    if (stage.scrollIntoView) stage.scrollIntoView();
    frame = window.requestAnimationFrame(loop);
  }

  /* ---------- 8 Ball Pool ---------- */
  function pool() {
    var R = 12, RAIL = 44, POCKET = 24, HEAD_X = 250, MAX_DRAG = 220, MAX_SPEED = 24;
    var COLORS = ['#ffffff', '#f2c200', '#1f4fd1', '#d12b2b', '#6b2fb3', '#f07a12', '#128a3c', '#7a1b1b', '#111111'];
    var pockets = [[RAIL, RAIL], [W / 2, RAIL - 6], [W - RAIL, RAIL], [RAIL, H - RAIL], [W / 2, H - RAIL + 6], [W - RAIL, H - RAIL]];
    var rack = [1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 6, 13, 14, 7, 15];
    var balls = [{ n: 0, x: HEAD_X, y: H / 2, vx: 0, vy: 0, sunk: false }];
    var turn = 0, groups = [null, null], rolling = false, shotSunk = [], drag = null, over = false, note = '';
    var k = 0;
    for (var row = 0; row < 5; row++) {
      for (var i = 0; i <= row; i++) {
        balls.push({ n: rack[k++], x: 700 + row * R * 1.75, y: H / 2 + (i - row / 2) * (R * 2 + 1), vx: 0, vy: 0, sunk: false });
      }
    }
    var cue = balls[0];

    function groupOf(n) { return n < 8 ? 'Solids' : 'Stripes'; }
    function left(group) {
      var count = 0;
      for (var i = 1; i < balls.length; i++) if (!balls[i].sunk && balls[i].n !== 8 && groupOf(balls[i].n) === group) count++;
      return count;
    }

    function update() {
      var who = names(), rows = [];
      for (var p = 0; p < 2; p++) {
        rows.push([who[p], groups[p] ? groups[p] + ' · ' + (7 - left(groups[p])) + '/7 pocketed' : 'open table', !over && turn === p]);
      }
      scoreboard(rows);
      if (!over) {
        text(statusBox, (note ? note + ' ' : '') + who[turn] + "'s turn" + (groups[turn] ? ' (' + groups[turn] + ')' : ''));
      }
    }

    function settle() {
      var who = names(), mine = 0, scratch = false, eight = false;
      for (var i = 0; i < shotSunk.length; i++) {
        var n = shotSunk[i].n;
        if (n === 0) scratch = true;
        else if (n === 8) eight = true;
        else {
          if (!groups[turn]) {
            groups[turn] = groupOf(n);
            groups[1 - turn] = groupOf(n) === 'Solids' ? 'Stripes' : 'Solids';
          }
          if (groupOf(n) === groups[turn]) mine++;
        }
      }
      shotSunk = [];
      note = '';
      if (eight) {
        over = true;
        var cleared = groups[turn] && left(groups[turn]) === 0;
        var winner = cleared ? turn : 1 - turn;
        text(statusBox, 'Game over');
        finish(who[winner] + ' wins! ' + (cleared ? who[turn] + ' cleared ' + groups[turn] + ' and sank the 8-ball.'
          : who[turn] + ' sank the 8-ball before clearing a group.'));
      } else if (scratch) {
        cue.sunk = false;
        cue.vx = cue.vy = 0;
        cue.x = HEAD_X;
        cue.y = H / 2;
        while (touching(cue)) cue.x -= R;
        note = 'Scratch!';
        turn = 1 - turn;
      } else if (mine === 0) {
        turn = 1 - turn;
      }
      update();
    }

    function touching(b) {
      for (var i = 0; i < balls.length; i++) {
        var o = balls[i];
        if (o !== b && !o.sunk && Math.abs(o.x - b.x) < 2 * R && Math.abs(o.y - b.y) < 2 * R) return true;
      }
      return false;
    }

    function move(b, part) {
      b.x += b.vx * part;
      b.y += b.vy * part;
      for (var p = 0; p < pockets.length; p++) {
        var dx = b.x - pockets[p][0], dy = b.y - pockets[p][1];
        if (dx * dx + dy * dy < POCKET * POCKET) {
          b.sunk = true;
          b.vx = b.vy = 0;
          shotSunk.push(b);
          return;
        }
      }
      if (b.x < RAIL + R) { b.x = RAIL + R; b.vx = -b.vx * 0.9; }
      if (b.x > W - RAIL - R) { b.x = W - RAIL - R; b.vx = -b.vx * 0.9; }
      if (b.y < RAIL + R) { b.y = RAIL + R; b.vy = -b.vy * 0.9; }
      if (b.y > H - RAIL - R) { b.y = H - RAIL - R; b.vy = -b.vy * 0.9; }
    }

    function collide(a, b) {
      var dx = b.x - a.x, dy = b.y - a.y, d = Math.sqrt(dx * dx + dy * dy);
      if (d === 0 || d >= 2 * R) return;
      var nx = dx / d, ny = dy / d, push = (2 * R - d) / 2;
      a.x -= nx * push; a.y -= ny * push;
      b.x += nx * push; b.y += ny * push;
      var p = (a.vx - b.vx) * nx + (a.vy - b.vy) * ny;
      if (p <= 0) return;
      a.vx -= p * nx; a.vy -= p * ny;
      b.vx += p * nx; b.vy += p * ny;
    }

    function step() {
      if (!rolling) return;
      var STEPS = 4, i, j, still = true;
      for (var s = 0; s < STEPS; s++) {
        for (i = 0; i < balls.length; i++) if (!balls[i].sunk) move(balls[i], 1 / STEPS);
        for (i = 0; i < balls.length; i++) {
          for (j = i + 1; j < balls.length; j++) if (!balls[i].sunk && !balls[j].sunk) collide(balls[i], balls[j]);
        }
      }
      for (i = 0; i < balls.length; i++) {
        var b = balls[i];
        b.vx *= 0.985;
        b.vy *= 0.985;
        if (b.vx * b.vx + b.vy * b.vy < 0.01) b.vx = b.vy = 0;
        else still = false;
      }
      if (still) { rolling = false; settle(); }
    }

    function shot() {
      var dx = drag.x0 - drag.x, dy = drag.y0 - drag.y, d = Math.sqrt(dx * dx + dy * dy);
      return { dx: d ? dx / d : 0, dy: d ? dy / d : 0, power: Math.min(d, MAX_DRAG) / MAX_DRAG };
    }

    function drawBall(b) {
      var base = COLORS[b.n > 8 ? b.n - 8 : b.n];
      if (b.n > 8) {
        circle(b.x, b.y, R, '#ffffff');
        ctx.save();
        ctx.beginPath();
        ctx.arc(b.x, b.y, R, 0, Math.PI * 2);
        ctx.clip();
        ctx.fillStyle = base;
        ctx.fillRect(b.x - R, b.y - R * 0.55, 2 * R, R * 1.1);
        ctx.restore();
      } else {
        circle(b.x, b.y, R, base);
      }
      if (b.n > 0) {
        circle(b.x, b.y, R * 0.5, '#ffffff');
        ctx.fillStyle = '#111111';
        ctx.font = 'bold 9px sans-serif';
        ctx.textAlign = 'center';
        ctx.textBaseline = 'middle';
        ctx.fillText(String(b.n), b.x, b.y + 0.5);
      }
    }

    function draw() {
      ctx.fillStyle = '#5a3418';
      ctx.fillRect(0, 0, W, H);
      ctx.fillStyle = '#0b6b3a';
      ctx.fillRect(RAIL, RAIL, W - 2 * RAIL, H - 2 * RAIL);
      for (var p = 0; p < pockets.length; p++) circle(pockets[p][0], pockets[p][1], POCKET, '#050505');
      for (var i = 0; i < balls.length; i++) if (!balls[i].sunk) drawBall(balls[i]);
      if (drag && !rolling && !over) {
        var s = shot();
        ctx.strokeStyle = 'rgba(255,255,255,0.7)';
        ctx.lineWidth = 2;
        ctx.beginPath();
        ctx.moveTo(cue.x, cue.y);
        ctx.lineTo(cue.x + s.dx * 600, cue.y + s.dy * 600);
        ctx.stroke();
        ctx.strokeStyle = '#d9b77a';
        ctx.lineWidth = 6;
        ctx.beginPath();
        ctx.moveTo(cue.x - s.dx * (R + 6 + s.power * 60), cue.y - s.dy * (R + 6 + s.power * 60));
        ctx.lineTo(cue.x - s.dx * (R + 260 + s.power * 60), cue.y - s.dy * (R + 260 + s.power * 60));
        ctx.stroke();
        ctx.fillStyle = '#222222';
        ctx.fillRect(W / 2 - 100, H - 30, 200, 14);
        ctx.fillStyle = s.power > 0.75 ? '#e5484d' : '#f2c200';
        ctx.fillRect(W / 2 - 100, H - 30, 200 * s.power, 14);
      }
    }

    return {
      title: '8 Ball Pool',
      help: 'Drag on the table, away from where you want the cue ball to go: the longer the drag, the harder the shot. '
        + 'The first ball pocketed picks your group, solids or stripes. Pocket one of yours to shoot again; '
        + 'a scratch returns the cue ball and passes the turn. Clear your group, then sink the 8-ball to win.',
      update: update,
      step: step,
      draw: draw,
      press: function (pt) { if (!rolling && !over) drag = { x0: pt.x, y0: pt.y, x: pt.x, y: pt.y }; },
      move: function (pt) { if (drag) { drag.x = pt.x; drag.y = pt.y; } },
      release: function () {
        if (!drag) return;
        var s = shot();
        drag = null;
        if (rolling || over || s.power < 0.03) return;
        cue.vx = s.dx * s.power * MAX_SPEED;
        cue.vy = s.dy * s.power * MAX_SPEED;
        rolling = true;
        text(statusBox, names()[turn] + ' shoots…');
      }
    };
  }

  /* ---------- Javelin Throw ---------- */
  function javelin() {
    var START = 80, FOUL = 560, GROUND = 480, RUN_PX = 16, FIELD_PX = 4.4, G = 9.81, THROWS = 3;
    var throws = [[], []], turn = 0, phase = 'ready', x = START, speed = 0, flight = null, pause = 0, last = '';
    var runButton = button('Run', run), throwButton = button('Throw', release);
    var label = document.createElement('label'), angle = document.createElement('input');
    angle.type = 'range';
    angle.min = '10';
    angle.max = '70';
    angle.value = '35';
    label.appendChild(document.createTextNode('Angle '));
    label.appendChild(angle);
    var angleText = document.createElement('span');
    label.appendChild(angleText);
    controls.appendChild(label);
    angle.addEventListener('input', function () { text(angleText, ' ' + angle.value + '°'); });
    text(angleText, ' ' + angle.value + '°');

    function mark(t) { return t < 0 ? 'FOUL' : t.toFixed(2) + ' m'; }
    function best(list) {
      var b = -1;
      for (var i = 0; i < list.length; i++) if (list[i] > b) b = list[i];
      return b;
    }

    function update() {
      var who = names(), rows = [];
      for (var p = 0; p < 2; p++) {
        var marks = [];
        for (var i = 0; i < THROWS; i++) marks.push(i < throws[p].length ? mark(throws[p][i]) : '—');
        rows.push([who[p], marks.join(' · ') + (throws[p].length ? ' | best ' + (best(throws[p]) < 0 ? '—' : mark(best(throws[p]))) : ''),
          phase !== 'over' && turn === p]);
      }
      scoreboard(rows);
      if (phase === 'over') return;
      text(statusBox, (last ? last + ' ' : '') + who[turn] + ', throw ' + (throws[turn].length + 1) + ' of ' + THROWS
        + (phase === 'ready' ? ': press Run' : phase === 'run' ? ': keep pressing Run, then Throw before the line' : ''));
      runButton.disabled = throwButton.disabled = phase !== 'ready' && phase !== 'run';
    }

    function run() {
      if (phase !== 'ready' && phase !== 'run') return;
      if (phase === 'ready') { phase = 'run'; last = ''; update(); }
      speed = Math.min(11, speed + 1.6);
    }

    function record(distance, message) {
      throws[turn].push(distance);
      last = names()[turn] + ': ' + message;
      phase = 'landed';
      pause = 70;
      update();
    }

    function release() {
      if (phase !== 'run') return;
      if (x > FOUL) { record(-1, 'foul, released past the line.'); return; }
      var v = speed * 2.4 + 3, a = angle.value * Math.PI / 180;
      flight = { x0: x, vx: v * Math.cos(a), vy: v * Math.sin(a), t: 0, end: 2 * v * Math.sin(a) / G, distance: v * v * Math.sin(2 * a) / G };
      phase = 'flight';
      update();
    }

    function next() {
      x = START;
      speed = 0;
      flight = null;
      if (throws[0].length >= THROWS && throws[1].length >= THROWS) {
        phase = 'over';
        var who = names(), b0 = best(throws[0]), b1 = best(throws[1]);
        text(statusBox, 'Competition over');
        update();
        finish(b0 < 0 && b1 < 0 ? 'No valid throw: a draw.' : b0 === b1 ? 'A tie at ' + mark(b0) + '.'
          : who[b0 > b1 ? 0 : 1] + ' wins with ' + mark(Math.max(b0, b1)) + '!');
        return;
      }
      turn = throws[0].length > throws[1].length ? 1 : 0;
      phase = 'ready';
      update();
    }

    function step() {
      if (phase === 'run') {
        x += speed * RUN_PX / 60;
        speed *= 0.992;
        if (x > FOUL + 40) record(-1, 'foul, ran past the line.');
      } else if (phase === 'flight') {
        flight.t = Math.min(flight.end, flight.t + 1.5 / 60);
        if (flight.t >= flight.end) record(flight.distance, mark(flight.distance) + '!');
      } else if (phase === 'landed' && --pause <= 0) {
        next();
      }
    }

    function draw() {
      ctx.fillStyle = '#8fd3ff';
      ctx.fillRect(0, 0, W, GROUND);
      ctx.fillStyle = '#2f8f46';
      ctx.fillRect(0, GROUND, W, H - GROUND);
      ctx.fillStyle = '#c8553d';
      ctx.fillRect(START - 40, GROUND, FOUL - START + 40, 16);
      ctx.fillStyle = '#ffffff';
      ctx.fillRect(FOUL, GROUND - 4, 4, 36);
      ctx.font = '14px sans-serif';
      ctx.textAlign = 'center';
      for (var m = 20; FOUL + m * FIELD_PX < W; m += 20) {
        ctx.fillRect(FOUL + m * FIELD_PX, GROUND, 2, 12);
        ctx.fillText(m + ' m', FOUL + m * FIELD_PX, GROUND + 30);
      }
      for (var p = 0; p < 2; p++) {
        for (var i = 0; i < throws[p].length; i++) {
          if (throws[p][i] >= 0) circle(Math.min(W - 6, FOUL + throws[p][i] * FIELD_PX), GROUND + 46 + p * 14, 5, p ? '#f2c200' : '#1f4fd1');
        }
      }
      var ax = flight ? flight.x0 : x;
      circle(ax, GROUND - 62, 10, turn ? '#f2c200' : '#1f4fd1');
      ctx.fillStyle = turn ? '#f2c200' : '#1f4fd1';
      ctx.fillRect(ax - 6, GROUND - 52, 12, 52);
      var a = angle.value * Math.PI / 180, jx, jy, dir = a;
      if (flight) {
        var fy = flight.vy * flight.t - G * flight.t * flight.t / 2;
        jx = flight.x0 + (FOUL + flight.distance * FIELD_PX - flight.x0) * flight.t / flight.end;
        jy = GROUND - 40 - fy * FIELD_PX;
        dir = Math.atan2(flight.vy - G * flight.t, flight.vx);
      } else {
        jx = x;
        jy = GROUND - 70;
      }
      ctx.strokeStyle = '#222222';
      ctx.lineWidth = 3;
      ctx.beginPath();
      ctx.moveTo(jx - Math.cos(dir) * 30, jy + Math.sin(dir) * 30);
      ctx.lineTo(jx + Math.cos(dir) * 30, jy - Math.sin(dir) * 30);
      ctx.stroke();
      ctx.fillStyle = '#222222';
      ctx.fillRect(20, 20, 220, 16);
      ctx.fillStyle = speed > 8 ? '#e5484d' : '#f2c200';
      ctx.fillRect(20, 20, 220 * speed / 11, 16);
    }

    return {
      title: 'Javelin Throw',
      help: 'Press Run (or tap the field) again and again to build your run-up speed, set the throw angle, '
        + 'then press Throw before the white foul line: a release past it is a foul. '
        + 'Each player has three throws; the longest throw wins.',
      update: update,
      step: step,
      draw: draw,
      press: run
    };
  }

  function point(e) {
    var r = canvas.getBoundingClientRect();
    return { x: (e.clientX - r.left) * W / (r.width || W), y: (e.clientY - r.top) * H / (r.height || H) };
  }

  canvas.style.touchAction = 'none';
  canvas.addEventListener('pointerdown', function (e) {
    if (!game || !game.press) return;
    if (canvas.setPointerCapture) canvas.setPointerCapture(e.pointerId);
    game.press(point(e));
    e.preventDefault();
  });
  canvas.addEventListener('pointermove', function (e) { if (game && game.move) game.move(point(e)); });
  canvas.addEventListener('pointerup', function (e) { if (game && game.release) game.release(point(e)); });
  canvas.addEventListener('pointercancel', function () { if (game && game.release) game.release(null); });

  var launchers = document.querySelectorAll('[data-launch-game]');
  for (var i = 0; i < launchers.length; i++) {
    launchers[i].addEventListener('click', function () { open(this.getAttribute('data-launch-game')); });
  }
  var back = $('fsGameBack'), reset = $('fsGameReset');
  if (back) back.addEventListener('click', function () {
    stop();
    stage.hidden = true;
    if (library) library.hidden = false;
  });
  if (reset) reset.addEventListener('click', function () { if (gameKey) open(gameKey); });
  if (player2) player2.addEventListener('input', function () { if (game) game.update(); });

  var own = document.currentScript && document.currentScript.src || '';
  var asked = /[?&]game=(pool|javelin)(&|$)/.exec(own);
  if (asked) open(asked[1]);
})();
