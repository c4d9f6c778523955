-- Chat (XMPP) server for the app's tests and start command: Debian's Prosody 0.12, run in the
-- foreground as root on 127.0.0.1:5222, domain "localhost", no TLS, PLAIN login, in-band
-- registration. Start: prosody --config <absolute path of this file> -F
-- Data and pid file go to data/ beside this file (Prosody sets CFG_CONFIGDIR to the folder of the
-- config file it reads); the folder is created here, as Prosody does not create it.

local config_dir = CFG_CONFIGDIR or "."
if config_dir:sub(1, 1) ~= "/" then
	config_dir = (os.getenv("PWD") or ".") .. "/" .. config_dir
end

require "lfs".mkdir(config_dir .. "/data")

run_as_root = true
pidfile = config_dir .. "/data/prosody.pid"
data_path = config_dir .. "/data"
plugin_paths = { config_dir .. "/plugins" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true

modules_enabled = {
	"roster"; "saslauth"; "disco"; "vcard"; "private"; "ping";
	"register"; "privacy_lists"; "offline"; "posix";
	"plain_conflict"; "privacy_error_query";
}
modules_disabled = { "s2s" }

log = { { levels = { min = "info" }, to = "console" } }

VirtualHost "localhost"

Component "conference.localhost" "muc"

Component "pubsub.localhost" "pubsub"
