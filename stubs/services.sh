#!/bin/bash
# Starts the servers a run or test needs (standing in for the school's XMPP and HTTP servers):
# Prosody with stubs/prosody/prosody.cfg.lua on 127.0.0.1:5222, and the HTTP backend stand-in
# (stubs/backend). Idempotent: servers already answering are left as they are.
# Usage: stubs/services.sh [USER:PASSWORD[:REALNAME[:ROLE]] ...]   (seed accounts to register)
# Data, pid and logs go under $PROSODY_RUN_DIR (default <project>/target/prosody-run).
set -e

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PROJECT="$(dirname "$STUBS")"
export PROSODY_RUN_DIR="${PROSODY_RUN_DIR:-$PROJECT/target/prosody-run}"
PROSODY_CONFIG="$STUBS/prosody/prosody.cfg.lua"
XMPP_DOMAIN=yunjiaxiao

answers() {
	(exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

# PORT NAME LOG PID: waits up to 10 s for PORT while the server process PID lives.
wait_for() {
	local port=$1 name=$2 log=$3 pid=$4 i
	for i in $(seq 1 100); do
		answers "$port" && return 0
		kill -0 "$pid" 2>/dev/null || break
		sleep 0.1
	done
	echo "services.sh: $name did not come up on 127.0.0.1:$port" >&2
	[ -n "$log" ] && [ -f "$log" ] && tail -n 20 "$log" >&2
	exit 1
}

# Whether the XMPP server on 5222 serves our domain (and not, say, the system's own Prosody).
serves_domain() {
	local reply="" part
	exec 3<>/dev/tcp/127.0.0.1/5222 || return 1
	printf "<?xml version='1.0'?><stream:stream to='%s' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>" \
		"$XMPP_DOMAIN" >&3
	while read -r -t 2 -d '>' part <&3; do
		reply="$reply$part>"
		[[ "$reply" == *"</stream:features>"* || "$reply" == *"</stream:stream>"* ]] && break
	done
	exec 3<&-
	[[ "$reply" == *"</stream:features>"* && "$reply" != *host-unknown* ]]
}

start_prosody() {
	local pid
	mkdir -p "$PROSODY_RUN_DIR/data" "$PROSODY_RUN_DIR/registered" "$PROSODY_RUN_DIR/certs"
	if answers 5222 && [ ! -f "$PROSODY_RUN_DIR/prosody.pid" ]; then
		# Ours but its run folder was wiped (e.g. by a clean): restart it on a fresh one.
		pid=$(ss -ltnpH 'sport = :5222' | grep -o 'pid=[0-9]*' | head -n 1 | cut -d= -f2)
		if [ -n "$pid" ] && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -qF "$PROSODY_CONFIG"; then
			kill "$pid"
			while answers 5222; do sleep 0.1; done
		fi
	fi
	if ! answers 5222; then
		nohup prosody -F --config "$PROSODY_CONFIG" >> "$PROSODY_RUN_DIR/prosody.out" 2>&1 < /dev/null &
		wait_for 5222 Prosody "$PROSODY_RUN_DIR/prosody.out" $!
	fi
	if ! serves_domain; then
		echo "services.sh: the XMPP server on 127.0.0.1:5222 does not serve $XMPP_DOMAIN" \
			"(another Prosody, e.g. the system service? stop it and rerun)" >&2
		exit 1
	fi
}

json_text() {
	local s=${1//\\/\\\\}
	printf '%s' "${s//\"/\\\"}"
}

# USER PASSWORD [REALNAME [ROLE]]: an account on the VirtualHost, as in-band registration makes it
# (the name and role land in registered/USER.json like the app's own registrations).
register_user() {
	local user pass="$2" record
	user=$(echo "$1" | tr 'A-Z' 'a-z')
	if [ ! -f "$PROSODY_RUN_DIR/data/$XMPP_DOMAIN/accounts/$user.dat" ]; then
		prosodyctl --config "$PROSODY_CONFIG" register "$user" "$XMPP_DOMAIN" "$pass" > /dev/null \
			|| { echo "services.sh: could not register $user" >&2; exit 1; }
	fi
	record="$PROSODY_RUN_DIR/registered/$user.json"
	if [ ! -f "$record" ]; then
		printf '{"username":"%s","name":"%s","role":"%s"}' "$(json_text "$user")" "$(json_text "$3")" \
			"$(json_text "$4")" > "$record"
	fi
}

# The HTTP backend stand-in (stubs/backend) on 127.0.0.1:18080, built with javac and Gson from Maven.
BACKEND_DIR="$PROJECT/target/backend"
backend_java() {
	java -cp "$BACKEND_DIR/classes:$BACKEND_DIR/gson.jar" -Dhome="$STUBS/backend" -Ddata="$BACKEND_DIR/data" \
		-Dprosody.data="$PROSODY_RUN_DIR/data" Backend "$@"
}

build_backend() {
	mkdir -p "$BACKEND_DIR/classes"
	[ -f "$BACKEND_DIR/gson.jar" ] || mvn -q -B -f "$PROJECT/pom.xml" dependency:copy \
		-Dartifact=com.google.code.gson:gson:2.10.1 -DoutputDirectory="$BACKEND_DIR" -Dmdep.stripVersion=true
	javac -nowarn -encoding UTF-8 -d "$BACKEND_DIR/classes" -cp "$BACKEND_DIR/gson.jar" "$STUBS"/backend/*.java
}

start_backend() {
	if [ -n "${BACKEND_RESTART:-}" ]; then
		pkill -f -- "-Dhome=$STUBS/backend" || true
		while answers 18080; do sleep 0.1; done
	fi
	answers 18080 && return 0
	backend_java >> "$BACKEND_DIR/backend.out" 2>&1 < /dev/null &
	wait_for 18080 Backend "$BACKEND_DIR/backend.out" $!
}

start_prosody
build_backend
for account in "$@" $(backend_java --accounts); do
	IFS=: read -r user pass realname role <<< "$account"
	register_user "$user" "$pass" "$realname" "$role"
done
start_backend
