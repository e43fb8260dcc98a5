// Sample game page: talks to the app through the bridge the WebView carries.
(function () {
    var sdk = window.wtsdk;
    var canvas = document.getElementById('game');
    var ctx = canvas.getContext('2d');
    var state = { level: 1, gems: 0, user: null };

    function draw(text) {
        ctx.fillStyle = '#1b2838';
        ctx.fillRect(0, 0, canvas.width, canvas.height);
        ctx.fillStyle = '#ffffff';
        ctx.fillText(text, 10, 20);
    }

    window.onLoginSuccess = function (info) {
        state.user = JSON.parse(info).data;
        draw('Level ' + state.level);
        sdk.report(JSON.stringify({ datatype: '3', roleid: state.user.userid, rolename: 'Hero',
            level: state.level, createtime: 0, serverid: '1', servername: 'S1', money: state.gems,
            vip: '0', power: '10', partyid: '0', partyname: '', professionid: '1', profession: 'Knight' }));
    };
    window.onLoginFailed = function (msg) { draw('Login failed: ' + msg); };
    window.onLogout = function () { state.user = null; draw('Logged out'); };
    window.onPaySuccess = function () { state.gems += 60; };
    window.onPayFailed = function (msg) { draw('Pay failed: ' + msg); };
    window.wtH5PlayAdVideoFinish = function (event) { if (event === 'playVideo gifts') state.gems += 5; };

    draw('Loading...');
    sdk.jsLoadFinish('');
    sdk.viewLoadFinish('');
    sdk.login();
})();
