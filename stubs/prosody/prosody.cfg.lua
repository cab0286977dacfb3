-- Prosody configuration for runs and tests (stands in for the school's XMPP server):
-- VirtualHost "yunjiaxiao" on 127.0.0.1:5222 with in-band registration and plain login,
-- MUC at conference.yunjiaxiao, SOCKS5 proxy at proxy.yunjiaxiao, user search at search.yunjiaxiao.
-- Data, pid and log go under $PROSODY_RUN_DIR (stubs/services.sh sets it; default <project>/target/prosody-run).

local run = ENV_PROSODY_RUN_DIR or (CFG_CONFIGDIR .. "/../../target/prosody-run")

run_as_root = true
pidfile = run .. "/prosody.pid"
data_path = run .. "/data"
log = { info = run .. "/prosody.log" }
plugin_paths = { CFG_CONFIGDIR }
certificates = run .. "/certs"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
proxy65_ports = { 5000 }

-- Smack 3.2.1 and Prosody 0.12 share only PLAIN, so no TLS and plain login on loopback.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard"; "ping"; "time"; "version"; "uptime";
	"register";
	"register_record";
}
modules_disabled = { "s2s", "tls" }

allow_registration = true
additional_registration_fields = { "name" }
-- Where register_record writes <username>.json ({"username","name","role"}) for the HTTP stand-in.
registration_record_path = run .. "/registered"

VirtualHost "yunjiaxiao"

Component "conference.yunjiaxiao" "muc"
	name = "Chatrooms"
	muc_room_default_public = true
	modules_enabled = { "muc_extras" }

Component "proxy.yunjiaxiao" "proxy65"
	proxy65_address = "127.0.0.1"

Component "search.yunjiaxiao" "user_search"
	name = "User search"
	user_search_host = "yunjiaxiao"
