<?xml version="1.0" encoding="UTF-8"?>
<ef:login xmlns:ef="http://www.raldanor.com/2000/RaldaNor" title="Personal access token">
  <ef:option id="_token" label="Token" type="password"/>
</ef:login>
