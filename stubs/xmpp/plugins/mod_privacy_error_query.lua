-- Part of the chat server's config for the app's tests (see prosody.cfg.lua).
-- Smack 3.2.1, the app's XMPP library, casts the reply to a privacy-list request (XEP-0016) to its
-- Privacy packet. mod_privacy_lists answers errors (item-not-found for a list the user has not
-- made yet) without the request's <query/>, which Smack parses as a bare IQ, so the cast throws a
-- ClassCastException instead of the XMPPException the app catches. This puts the request's
-- <query/> into such error replies, as RFC 6120 8.3.1 allows a server to do.
local filters = require "util.filters";
local st = require "util.stanza";

local xmlns_privacy = "jabber:iq:privacy";

module:hook("resource-bind", function (event)
	local session = event.session;
	local requests = {};
	filters.add_filter(session, "stanzas/in", function (stanza)
		if stanza.name == "iq" and stanza.attr.id and stanza:get_child("query", xmlns_privacy) then
			requests[stanza.attr.id] = true;
		end
		return stanza;
	end);
	filters.add_filter(session, "stanzas/out", function (stanza)
		if stanza.name == "iq" and stanza.attr.id and requests[stanza.attr.id] then
			requests[stanza.attr.id] = nil;
			if stanza.attr.type == "error" and not stanza:get_child("query", xmlns_privacy) then
				stanza:add_direct_child(st.stanza("query", { xmlns = xmlns_privacy }));
			end
		end
		return stanza;
	end);
end);
