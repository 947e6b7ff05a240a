<?xml version="1.0" encoding="UTF-8"?>
<ef:login xmlns:ef="http://www.raldanor.com/2000/RaldaNor" title="Sign in">
  <ef:option id="_username" label="Username" type="text"/>
  <ef:option id="_password" label="Password" type="password"/>
</ef:login>
