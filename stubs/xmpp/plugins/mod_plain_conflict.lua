-- Part of the chat server's config for the app's tests (see prosody.cfg.lua).
-- Smack 3.2.1, the app's XMPP library, takes the last child element of a stream error as its
-- condition, so the <text/> Prosody puts after <conflict/> would hide the conflict from the app
-- (XMPPLoginUtil shows the account-conflict screen on "conflict"). This drops that text when a
-- session is replaced by a new login of the same account and resource.
module:hook("pre-session-close", function (event)
	local reason = event.reason;
	if type(reason) == "table" and reason.condition == "conflict" then
		reason.text = nil;
	end
end);
