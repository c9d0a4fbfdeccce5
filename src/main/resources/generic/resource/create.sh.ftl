set -e
cat > "${deployed.targetDirectory}/${deployed.name}" <<'END_OF_VALUE'
${deployed.value}
END_OF_VALUE
echo "Wrote ${deployed.name} in ${deployed.targetDirectory}"
