#!/bin/sh
# Starts the stand-ins that the tests and the start use, from the compiled classes in target/classes:
# the web service replacement (standin.WebService) on this machine, port 18089, and the doorbell stand-in
# (standin.Doorbell) in its own network namespace "pvdev" at 10.231.0.2, joined to this machine's
# 10.231.0.1 by a veth pair (the app binds the same UDP port that it sends to). Needs root for the
# namespace. Stops the copies that an earlier run started first (their ids are kept outside the checkout,
# so a fresh clone finds them too), so a run always uses the code just built.
set -e
cd "$(dirname "$0")/.."
PIDS=/tmp/pelvovik-standins.pids
for pid in $(cat "$PIDS" 2>/dev/null); do
	if grep -qa 'standin\.' "/proc/$pid/cmdline" 2>/dev/null; then kill "$pid" || true; fi
done
sleep 1
if ! ip netns list | grep -q '^pvdev'; then
	ip netns add pvdev
	ip link add pvhost type veth peer name pvdev0 netns pvdev
	ip addr add 10.231.0.1/30 dev pvhost
	ip link set pvhost up
	ip netns exec pvdev sh -c 'ip addr add 10.231.0.2/30 dev pvdev0; ip link set pvdev0 up; ip link set lo up'
fi
setsid nohup java -cp target/classes standin.WebService > target/webservice.log 2>&1 < /dev/null &
echo $! > "$PIDS"
setsid nohup ip netns exec pvdev java -cp target/classes standin.Doorbell > target/doorbell.log 2>&1 < /dev/null &
echo $! >> "$PIDS"
for i in $(seq 1 100); do
	if grep -q listening target/webservice.log 2>/dev/null && grep -q listening target/doorbell.log 2>/dev/null; then
		exit 0
	fi
	sleep 0.2
done
echo "stand-ins did not start:"; cat target/webservice.log target/doorbell.log
exit 1
