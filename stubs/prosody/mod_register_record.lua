-- Prosody module (stand-in for the school server's registration hook): keeps the real name and role
-- that the app's Register sends in its jabber:iq:register set (<name/>, <role/>), which mod_register
-- alone would drop. They go into the account_details store next to "name" and, for the HTTP
-- backend stand-in, into <registration_record_path>/<username>.json as {"username","name","role"}.

local json = require "util.json";
local lfs = require "lfs";

local record_path = module:get_option_string("registration_record_path", prosody.paths.data .. "/registered");

-- Runs before mod_register_ibr's handler and lets it go on.
module:hook("stanza/iq/jabber:iq:register:query", function(event)
	local session, stanza = event.origin, event.stanza;
	if stanza.attr.type == "set" and session.type == "c2s_unauthed" then
		local query = stanza.tags[1];
		session.registration_record = {
			name = query:get_child_text("name");
			role = query:get_child_text("role");
		};
	end
end, 10);

module:hook("user-registering", function(user)
	local record = user.session and user.session.registration_record;
	if record then
		user.additional.name = user.additional.name or record.name;
		user.additional.role = record.role;
	end
end);

module:hook("user-registered", function(event)
	local record = event.session and event.session.registration_record or {};
	lfs.mkdir(record_path);
	local file_name = record_path .. "/" .. event.username .. ".json";
	local f, err = io.open(file_name .. ".tmp", "w");
	if not f then
		module:log("error", "Cannot write %s: %s", file_name, err);
		return;
	end
	f:write(json.encode({ username = event.username, name = record.name or "", role = record.role or "" }));
	f:close();
	os.rename(file_name .. ".tmp", file_name);
end);
