set -e
rm -f "${previous.targetDirectory}/${previous.name}"
cp "${deployed.file}" "${deployed.targetDirectory}/${deployed.name}"
echo "Replaced ${deployed.name} in ${deployed.targetDirectory}"
