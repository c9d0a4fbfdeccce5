echo "Host ${host.id}: $(uname -n), $(uname -s) $(uname -r), scripts run as $(id -un)"
