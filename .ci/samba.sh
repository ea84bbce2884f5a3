#!/usr/bin/env bash
# Starts a Samba server on 127.0.0.1:445 for SyncManager's SMB tests: share \\127.0.0.1\stock
# at /srv/epl-share, user epl with password epl-pass. Run as root; running it again restarts it.
set -euo pipefail
dir=/tmp/epl-samba; share=/srv/epl-share
pkill -f "smbd.*$dir" 2>/dev/null && sleep 1 || true
mkdir -p "$dir/private" "$dir/lock" "$dir/state" "$dir/cache" "$dir/pid" "$share"
cat > "$dir/smb.conf" <<CONF
[global]
  server role = standalone server
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = 445
  private dir = $dir/private
  lock directory = $dir/lock
  state directory = $dir/state
  cache directory = $dir/cache
  pid directory = $dir/pid
  passdb backend = tdbsam:$dir/private/passdb.tdb
  log file = $dir/log.%m
  disable spoolss = yes
  load printers = no
[stock]
  path = $share
  read only = no
  valid users = epl
CONF
id epl >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin epl
chown epl "$share"
printf 'epl-pass\nepl-pass\n' | smbpasswd -c "$dir/smb.conf" -s -a epl >/dev/null
smbd -D -s "$dir/smb.conf"
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.2; done
echo "smbd did not start" >&2; exit 1
