#!/bin/sh
# Starts Debian's radicale on 127.0.0.1:5232 with an empty address book "contacts" for each user
# in stubs/radicale/users. Run from the project root; writes its pid to target/radicale/pid.
set -e
cd "$(dirname "$0")/../.."
rm -rf target/radicale && mkdir -p target/radicale
while IFS=: read -r user pass; do
  dir="target/radicale/collections/collection-root/$user/contacts"
  mkdir -p "$dir"
  echo '{"tag": "VADDRESSBOOK"}' > "$dir/.Radicale.props"
done < stubs/radicale/users
radicale -C stubs/radicale/config > target/radicale/log 2>&1 &
echo $! > target/radicale/pid
for i in 1 2 3 4 5 6 7 8 9 10; do
  curl -s -o /dev/null http://127.0.0.1:5232/ && exit 0
  sleep 0.5
done
echo "radicale did not start" >&2; cat target/radicale/log >&2; exit 1
