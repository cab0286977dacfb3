-- Prosody component module (stands in for Openfire's user-search plugin, which Prosody lacks):
-- XEP-0055 jabber:iq:search with data forms at search.<domain>, as FindFriend's UserSearchManager
-- uses it. The form has "search" plus booleans Username/Name/Email; the result reports jid,
-- Username, Name and Email for every account of the host that matches ("*" is a wildcard).
-- Name: registration name (account_details, else the register_record file), else vCard FN/NICKNAME.

local st = require "util.stanza";
local json = require "util.json";
local usermanager = require "core.usermanager";

local user_host = module:get_option_string("user_search_host", (module.host:gsub("^[^.]+%.", "")));
local record_path = module:get_option_string("registration_record_path", prosody.paths.data .. "/registered");
local account_details, vcards; -- opened at the first search: the user host may start after this one

module:depends("disco");
module:add_identity("directory", "user", module:get_option_string("name", "User search"));
module:add_feature("jabber:iq:search");

local xmlns_data = "jabber:x:data";

local function search_form()
	return st.stanza("x", { xmlns = xmlns_data, type = "form" })
		:tag("title"):text("User search"):up()
		:tag("instructions"):text("Enter a word to look for in the checked fields; * is a wildcard."):up()
		:tag("field", { type = "hidden", var = "FORM_TYPE" }):tag("value"):text("jabber:iq:search"):up():up()
		:tag("field", { type = "text-single", var = "search", label = "Search" }):tag("required"):up():up()
		:tag("field", { type = "boolean", var = "Username", label = "Username" }):tag("value"):text("1"):up():up()
		:tag("field", { type = "boolean", var = "Name", label = "Name" }):tag("value"):text("1"):up():up()
		:tag("field", { type = "boolean", var = "Email", label = "Email" }):tag("value"):text("1"):up():up();
end

local function read_record(username)
	local f = io.open(record_path .. "/" .. username .. ".json");
	if not f then return nil; end
	local data = json.decode(f:read("*a"));
	f:close();
	return data;
end

local function user_info(username)
	if not account_details then
		account_details = module:context(user_host):open_store("account_details");
		vcards = module:context(user_host):open_store("vcard");
	end
	local details = account_details:get(username) or {};
	local name, email = details.name, details.email;
	if not name or name == "" then
		local record = read_record(username);
		name = record and record.name;
	end
	local vcard = vcards:get(username);
	if vcard then
		vcard = st.deserialize(vcard);
		if not name or name == "" then
			name = vcard:get_child_text("FN") or vcard:get_child_text("NICKNAME");
		end
		if not email or email == "" then
			local email_tag = vcard:get_child("EMAIL");
			email = email_tag and email_tag:get_child_text("USERID");
		end
	end
	return { jid = username .. "@" .. user_host, Username = username, Name = name or "", Email = email or "" };
end

-- "*" matches anything; everything else is a case-insensitive substring.
local function make_matcher(word)
	local pattern = word:lower():gsub("[%^%$%(%)%%%.%[%]%+%-%?]", "%%%0"):gsub("%*", ".*");
	return function (value)
		return value:lower():find(pattern) ~= nil;
	end
end

module:hook("iq-get/host/jabber:iq:search:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	origin.send(st.reply(stanza):query("jabber:iq:search"):add_child(search_form()));
	return true;
end);

module:hook("iq-set/host/jabber:iq:search:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local form = stanza.tags[1]:get_child("x", xmlns_data);
	if not form then
		origin.send(st.error_reply(stanza, "modify", "bad-request", "A data form is required"));
		return true;
	end
	local values = {};
	for field in form:childtags("field") do
		values[field.attr.var] = field:get_child_text("value");
	end
	local word = values.search or "";
	local columns = {};
	for _, column in ipairs({ "Username", "Name", "Email" }) do
		if values[column] == "1" or values[column] == "true" then
			table.insert(columns, column);
		end
	end
	if #columns == 0 then columns = { "Username", "Name", "Email" }; end

	local result = st.stanza("x", { xmlns = xmlns_data, type = "result" })
		:tag("field", { type = "hidden", var = "FORM_TYPE" }):tag("value"):text("jabber:iq:search"):up():up()
		:tag("reported")
			:tag("field", { var = "jid", label = "JID", type = "jid-single" }):up()
			:tag("field", { var = "Username", label = "Username", type = "text-single" }):up()
			:tag("field", { var = "Name", label = "Name", type = "text-single" }):up()
			:tag("field", { var = "Email", label = "Email", type = "text-single" }):up()
		:up();
	if word ~= "" then
		local matches = make_matcher(word);
		local usernames = {};
		for username in usermanager.users(user_host) do
			table.insert(usernames, username);
		end
		table.sort(usernames);
		for _, username in ipairs(usernames) do
			local info = user_info(username);
			for _, column in ipairs(columns) do
				if matches(info[column]) then
					result:tag("item");
					for _, var in ipairs({ "jid", "Username", "Name", "Email" }) do
						result:tag("field", { var = var }):tag("value"):text(info[var]):up():up();
					end
					result:up();
					break;
				end
			end
		end
	end
	origin.send(st.reply(stanza):query("jabber:iq:search"):add_child(result));
	return true;
end);
