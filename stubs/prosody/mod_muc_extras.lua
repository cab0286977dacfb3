-- Prosody module for the MUC component (stands in for what the app's other XMPP server gave):
-- a room's disco#info carries muc#roominfo_subject (Smack's RoomInfo.getSubject(), read by GroupInfo),
-- and the public room list (disco#items, GroupsFragment) still holds rooms persisted before a restart:
-- Prosody 0.12 fills that list's cache lazily and, once any room is saved first, leaves them out.

local st = require "util.stanza";

module:hook("muc-disco#info", function(event)
	table.insert(event.form, { name = "muc#roominfo_subject", label = "Subject" });
	event.formdata["muc#roominfo_subject"] = event.room._data.subject or "";
end);

module:hook_global("server-started", function()
	module:fire_event("host-disco-items", { reply = st.stanza("query", { xmlns = "http://jabber.org/protocol/disco#items" }) });
end);
