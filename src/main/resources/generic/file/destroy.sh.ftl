set -e
rm "${deployed.targetDirectory}/${deployed.name}"
echo "Removed ${deployed.name} from ${deployed.targetDirectory}"
