-- Prosody (Debian's package) for the chat SDK com.solveren.im: the XMPP server the app's xmpp.host/xmpp.port
-- (127.0.0.1:5222 in src/main/assets/api.properties) point at. Started by prosody/start, which sets
-- SEIM_PROSODY_DIR (data, log and pid live there). Loopback only; domain "suneeedev", the domain of the
-- app's jids; in-band registration allowed; no TLS; plain authentication allowed.

run_as_root = true
pidfile = ENV_SEIM_PROSODY_DIR .. "/prosody.pid"
data_path = ENV_SEIM_PROSODY_DIR .. "/data"
log = { info = ENV_SEIM_PROSODY_DIR .. "/prosody.log"; error = ENV_SEIM_PROSODY_DIR .. "/prosody.err" }
certificates = ENV_SEIM_PROSODY_DIR .. "/certs"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

modules_enabled = {
	"roster"; "saslauth"; "disco"; "register"; "vcard"; "private"; "ping"; "time"; "version";
	"smacks"; "posix";
}
modules_disabled = { "s2s" }

authentication = "internal_hashed"
storage = "internal"
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

VirtualHost "suneeedev"

Component "conference.suneeedev" "muc"
