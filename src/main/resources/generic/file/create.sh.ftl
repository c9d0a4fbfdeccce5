set -e
cp "${deployed.file}" "${deployed.targetDirectory}/${deployed.name}"
echo "Copied ${deployed.name} to ${deployed.targetDirectory}"
