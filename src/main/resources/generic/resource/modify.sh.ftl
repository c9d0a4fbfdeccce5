set -e
rm -f "${previous.targetDirectory}/${previous.name}"
cat > "${deployed.targetDirectory}/${deployed.name}" <<'END_OF_VALUE'
${deployed.value}
END_OF_VALUE
echo "Rewrote ${deployed.name} in ${deployed.targetDirectory}"
