// Talks to the WebSocket of the server that served this page: shows the version from its greeting,
// sends the request typed on the page and shows the answer, with the page blocked while it waits.
var webSocket = new WebSocket('wss://' + location.host + '/');
var greeted = false;

function showAnswer(text) {
	$.unblockUI();
	$('#answer').text(text);
}

webSocket.onmessage = function (event) {
	if (!greeted) {
		greeted = true;
		$('#version').text(JSON.parse(event.data).result.version);
	} else {
		showAnswer(event.data);
	}
};

webSocket.onclose = function () {
	showAnswer('Error: the connection to the server is closed.');
};

$('#send').click(function () {
	var request;
	try {
		request = JSON.parse($('#request').val());
	} catch (e) {
		showAnswer('Error: the request is not JSON: ' + e.message);
		return;
	}
	var module = $('#module').val().trim();
	if (module) {
		request.module = module;
	}
	$.blockUI({ message: '<img src="js/loading.gif" alt="...">' });
	webSocket.send(JSON.stringify(request));
});
