#!/usr/bin/env bash
# Stands in for the server's installer and for the systems-management server's own certificate
# and SSH setup: prepares this machine (run as root; safe to run again). Lays the key and trust
# stores, password files, SSH key and known hosts, credentials, data folders and agent_config.
# Install openssh-server first so that this machine's SSH host keys can be recorded.
set -euo pipefail
cd "$(dirname "$0")"

DATAROOT=/var/opt/amgr
SSL=$DATAROOT/ssl
MXCONF=/etc/opt/mx/config
CERTSTOR=$MXCONF/certstor
SSHDIR=$MXCONF/sshtools
HOST=$(hostname)

mkdir -p "$DATAROOT"/{logs,properties,templates/local,templates/amgr,server/workloads} \
    "$SSL/private" "$CERTSTOR" "$SSHDIR" /opt/amgr/bin "$DATAROOT/agent"
chmod 700 "$SSL/private" "$CERTSTOR" "$SSHDIR"

kt() { keytool "$@" 2>/dev/null; }

# key_store FILE PASS ALIAS: a JKS store holding a key pair for this machine under ALIAS
key_store() {
    if ! kt -list -keystore "$1" -storepass "$2" -alias "$3" >/dev/null; then
        rm -f "$1"
        kt -genkeypair -noprompt -storetype JKS -keystore "$1" -storepass "$2" -keypass "$2" \
            -alias "$3" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
            -dname "CN=$HOST, OU=$3, O=amgr" >/dev/null
    fi
}

# export_cert FILE PASS ALIAS PEM: the certificate under ALIAS in PEM form
export_cert() {
    kt -exportcert -rfc -keystore "$1" -storepass "$2" -alias "$3" -file "$4" >/dev/null
}

# trust STORE PASS ALIAS PEM: STORE trusts the certificate PEM under ALIAS (replaced when it changed)
trust() {
    local want have
    want=$(kt -printcert -file "$4" | grep SHA256:)
    have=$(kt -list -v -keystore "$1" -storepass "$2" -alias "$3" | grep SHA256: || true)
    if [ "$want" != "$have" ]; then
        kt -delete -keystore "$1" -storepass "$2" -alias "$3" >/dev/null || true
        kt -importcert -noprompt -storetype JKS -keystore "$1" -storepass "$2" -alias "$3" \
            -file "$4" >/dev/null
    fi
}

# pass_file FILE: the base64 of a printable password kept in FILE, made once (remade when it is
# not printable, as keytool and the server would read raw bytes differently)
pass_file() {
    if [ ! -s "$1" ] || [ "$(base64 -d < "$1" | LC_ALL=C tr -d '[:alnum:]' | wc -c)" -ne 0 ]; then
        head -c 12 /dev/urandom | od -An -tx1 | tr -d ' \n' | base64 | tr -d '\n' > "$1"
        chmod 600 "$1"
    fi
    base64 -d < "$1"
}

# the server's own key (also its trust for the RMI and stub channel sockets)
key_store "$SSL/private/cms.jks" changeit cms
export_cert "$SSL/private/cms.jks" changeit cms "$SSL/cms_cert.pem"
echo "$HOST" > "$SSL/cms.host"

# the agent stand-in's key; it trusts this server and the systems-management server's keys
key_store "$SSL/agent.jks" changeit agent
export_cert "$SSL/agent.jks" changeit agent "$SSL/agent_cert.pem"

# the systems-management server's key stores, passwords in base64
HP_PASS=$(pass_file "$CERTSTOR/keyfile.3")
WBEM_PASS=$(pass_file "$CERTSTOR/hpsimwbem.3")
key_store "$CERTSTOR/hp.keystore" "$HP_PASS" hp
key_store "$CERTSTOR/hpsimwbem.keystore" "$WBEM_PASS" hpsimwbem
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
export_cert "$CERTSTOR/hp.keystore" "$HP_PASS" hp "$TMP/hp.pem"
export_cert "$CERTSTOR/hpsimwbem.keystore" "$WBEM_PASS" hpsimwbem "$TMP/hpsimwbem.pem"

trust "$SSL/trusted.jks" changeit agent "$SSL/agent_cert.pem"
trust "$CERTSTOR/hp.keystore" "$HP_PASS" hpsimwbem "$TMP/hpsimwbem.pem"
trust "$CERTSTOR/hp.keystore" "$HP_PASS" agent "$SSL/agent_cert.pem"
trust "$CERTSTOR/hpsimwbem.keystore" "$WBEM_PASS" hp "$TMP/hp.pem"
trust "$CERTSTOR/hpsimwbem.keystore" "$WBEM_PASS" agent "$SSL/agent_cert.pem"
trust "$SSL/agent.jks" changeit cms "$SSL/cms_cert.pem"
trust "$SSL/agent.jks" changeit hp "$TMP/hp.pem"
trust "$SSL/agent.jks" changeit hpsimwbem "$TMP/hpsimwbem.pem"

# WBEM credentials the systems-management server keeps: protocol host user password
[ -s "$MXCONF/credentials" ] || printf 'wbem %s wbemuser changeit\nwbem localhost wbemuser changeit\n' \
    "$HOST" > "$MXCONF/credentials"
chmod 600 "$MXCONF/credentials"

# the SSH key that logs in as root on managed hosts (this machine), and their host keys
[ -s "$SSHDIR/id_rsa" ] || ssh-keygen -q -t rsa -b 3072 -m PEM -N "" -C "amgr@$HOST" -f "$SSHDIR/id_rsa"
mkdir -p /root/.ssh
chmod 700 /root/.ssh
touch /root/.ssh/authorized_keys
grep -qxF "$(cat "$SSHDIR/id_rsa.pub")" /root/.ssh/authorized_keys || cat "$SSHDIR/id_rsa.pub" >> /root/.ssh/authorized_keys
chmod 600 /root/.ssh/authorized_keys
: > "$SSHDIR/known_hosts"
for k in /etc/ssh/ssh_host_*_key.pub; do
    [ -e "$k" ] || { echo "setup: no SSH host keys in /etc/ssh (install openssh-server, run again)" >&2; break; }
    echo "$HOST,localhost,127.0.0.1 $(cut -d' ' -f1,2 "$k")" >> "$SSHDIR/known_hosts"
done

install -m 755 agent_config /opt/amgr/bin/agent_config
echo "setup: machine prepared for $HOST"
