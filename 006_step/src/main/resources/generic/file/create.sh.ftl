set -e
cp "${deployed.deployable.file}" "${deployed.targetDirectory}/${deployed.name}"
echo "Copied ${deployed.name} to ${deployed.targetDirectory}"
