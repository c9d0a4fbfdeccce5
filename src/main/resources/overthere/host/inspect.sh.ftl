echo "INSPECTED:osName=$(uname -s)"
echo "DISCOVERED:${host.id?url('UTF-8')}%2F$(uname -n)=generic.Container"
